/*
 * Stand-in for the persistence framework the library runs on: the comparators of a Criteria.
 */
package com.adventnet.ds.query;

public final class QueryConstants {

    public static final int EQUAL = 0;
    public static final int NOT_EQUAL = 1;
    public static final int IN = 8;

    private QueryConstants() {
    }
}
