/*
 * Stand-in for the persistence framework the library runs on: one row of a table, as column
 * name to value. The generated key of a row not yet added reads as a pending key that can be
 * copied into other rows; the add that inserts the row gives it its value everywhere it was
 * copied to.
 */
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Row {

    /** Upper-case table name to the column whose value the database generates. */
    static final Map<String, String> GENERATED_KEYS = new HashMap<>();

    private final String tableName;
    final Map<String, Object> values = new LinkedHashMap<>();
    final Set<String> changedColumns = new LinkedHashSet<>();

    static final class PendingKey {
        Long value;
    }

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void set(String columnName, Object value) {
        values.put(columnName, value);
        changedColumns.add(columnName);
    }

    public Object get(String columnName) {
        if (!values.containsKey(columnName) && columnName.equals(GENERATED_KEYS.get(tableName.toUpperCase(Locale.ROOT)))) {
            values.put(columnName, new PendingKey());
        }
        Object value = values.get(columnName);
        if (value instanceof PendingKey && ((PendingKey) value).value != null) {
            return ((PendingKey) value).value;
        }
        return value;
    }

    public List<String> getColumns() {
        return new ArrayList<>(values.keySet());
    }
}
