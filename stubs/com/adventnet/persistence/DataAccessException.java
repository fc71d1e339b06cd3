/*
 * Stand-in for the persistence framework the library runs on: a failure of the database.
 */
package com.adventnet.persistence;

public class DataAccessException extends Exception {

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
