/*
 * Stand-in for the persistence framework the library runs on: a DataObject the caller fills.
 */
package com.adventnet.persistence;

public class WritableDataObject extends DataObject {
}
