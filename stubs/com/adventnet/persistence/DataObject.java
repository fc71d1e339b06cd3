/*
 * Stand-in for the persistence framework the library runs on: rows grouped by table, with the
 * additions, updates and deletions made on it kept in order until Persistence writes them.
 */
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataObject {

    enum Operation { INSERT, UPDATE, DELETE }

    static final class Change {
        final Operation operation;
        final Row row;

        Change(Operation operation, Row row) {
            this.operation = operation;
            this.row = row;
        }
    }

    private final Map<String, List<Row>> rows = new LinkedHashMap<>();
    final List<Change> changes = new ArrayList<>();

    void addFetchedRow(Row row) {
        rows.computeIfAbsent(row.getTableName(), table -> new ArrayList<>()).add(row);
    }

    public void addRow(Row row) {
        addFetchedRow(row);
        changes.add(new Change(Operation.INSERT, row));
    }

    public void updateRow(Row row) {
        changes.add(new Change(Operation.UPDATE, row));
    }

    public void deleteRow(Row row) {
        rows.get(row.getTableName()).remove(row);
        changes.add(new Change(Operation.DELETE, row));
    }

    public Row getRow(String tableName) {
        return getFirstRow(tableName);
    }

    public Row getFirstRow(String tableName) {
        List<Row> tableRows = rows.get(tableName);
        return tableRows == null || tableRows.isEmpty() ? null : tableRows.get(0);
    }

    public Iterator<Row> getRows(String tableName) {
        return rows.getOrDefault(tableName, new ArrayList<>()).iterator();
    }

    public void append(DataObject dataObject) {
        dataObject.rows.values().forEach(tableRows -> tableRows.forEach(this::addFetchedRow));
    }

    public boolean isEmpty() {
        return rows.values().stream().allMatch(List::isEmpty);
    }

    public boolean containsTable(String tableName) {
        return getFirstRow(tableName) != null;
    }
}
