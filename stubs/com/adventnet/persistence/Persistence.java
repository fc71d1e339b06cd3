/*
 * Stand-in for the persistence framework the library runs on: reads and writes DataObjects
 * through a JDBC connection, with every value bound as a parameter.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Persistence {

    private final Connection connection;
    /** Upper-case table name to its columns, and to its primary key columns. */
    private final Map<String, List<String>> tableColumns = new HashMap<>();
    private final Map<String, List<String>> primaryKeys = new HashMap<>();

    public Persistence(Connection connection) throws SQLException {
        this.connection = connection;
        DatabaseMetaData metaData = connection.getMetaData();
        try (ResultSet tables = metaData.getTables(null, null, null, new String[]{"TABLE"})) {
            while (tables.next()) {
                String table = tables.getString("TABLE_NAME");
                List<String> columns = new ArrayList<>();
                try (ResultSet columnSet = metaData.getColumns(null, tables.getString("TABLE_SCHEM"), table, null)) {
                    while (columnSet.next()) {
                        columns.add(columnSet.getString("COLUMN_NAME"));
                        if ("YES".equals(columnSet.getString("IS_AUTOINCREMENT"))) {
                            Row.GENERATED_KEYS.put(table, columnSet.getString("COLUMN_NAME"));
                        }
                    }
                }
                List<String> keys = new ArrayList<>();
                try (ResultSet keySet = metaData.getPrimaryKeys(null, tables.getString("TABLE_SCHEM"), table)) {
                    while (keySet.next()) {
                        keys.add(keySet.getString("COLUMN_NAME"));
                    }
                }
                tableColumns.put(table, columns);
                primaryKeys.put(table, keys);
            }
        }
    }

    public DataObject constructDataObject() {
        return new WritableDataObject();
    }

    /** Writes the rows added to dataObject; the generated keys land in those rows. */
    public DataObject add(DataObject dataObject) throws DataAccessException {
        update(dataObject);
        return dataObject;
    }

    /** Writes what was added, updated or deleted on dataObject since it was last written, in order. */
    public void update(DataObject dataObject) throws DataAccessException {
        try {
            for (DataObject.Change change : dataObject.changes) {
                switch (change.operation) {
                    case INSERT:
                        insert(change.row);
                        break;
                    case UPDATE:
                        updateRow(change.row);
                        break;
                    default:
                        deleteRow(change.row);
                }
            }
            dataObject.changes.clear();
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    /** Runs the query and gives the distinct rows it selected of each table. */
    public DataObject get(SelectQuery query) throws DataAccessException {
        List<Column> columns = new ArrayList<>();
        for (Column column : query.getSelectColumns()) {
            if ("*".equals(column.getColumnName())) {
                for (String name : columnsOf(column.getTableName())) {
                    columns.add(Column.getColumn(column.getTableName(), name));
                }
            } else {
                columns.add(column);
            }
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(SelectQueryImpl.quote(columns.get(i).getTableName()))
                    .append('.').append(SelectQueryImpl.quote(columns.get(i).getColumnName()));
        }
        sql.append(" FROM ").append(SelectQueryImpl.quote(query.getBaseTable().getTableName()));
        for (Join join : query.getJoins()) {
            sql.append(join.toSQL());
        }
        List<Object> params = new ArrayList<>();
        if (query.getCriteria() != null) {
            sql.append(" WHERE ").append(query.getCriteria().toSQL(params));
        }
        DataObject dataObject = new WritableDataObject();
        Map<String, Set<List<Object>>> seen = new HashMap<>();
        try (PreparedStatement statement = prepare(sql.toString(), params); ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                Map<String, Row> resultRows = new HashMap<>();
                for (int i = 0; i < columns.size(); i++) {
                    Column column = columns.get(i);
                    resultRows.computeIfAbsent(column.getTableName(), Row::new).values.put(column.getColumnName(), resultSet.getObject(i + 1));
                }
                for (Row row : resultRows.values()) {
                    List<Object> rowValues = new ArrayList<>(row.values.values());
                    boolean matched = rowValues.stream().anyMatch(value -> value != null);
                    if (matched && seen.computeIfAbsent(row.getTableName(), table -> new LinkedHashSet<>()).add(rowValues)) {
                        dataObject.addFetchedRow(row);
                    }
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
        return dataObject;
    }

    /** Deletes the rows of the criteria's table that it matches, and gives their count. */
    public int delete(Criteria criteria) throws DataAccessException {
        List<Object> params = new ArrayList<>();
        String sql = "DELETE FROM " + SelectQueryImpl.quote(criteria.getTableName()) + " WHERE " + criteria.toSQL(params);
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new DataAccessException(e.getMessage(), e);
        }
    }

    private List<String> columnsOf(String tableName) {
        return tableColumns.getOrDefault(tableName.toUpperCase(Locale.ROOT), List.of());
    }

    private void insert(Row row) throws SQLException {
        String generatedKey = Row.GENERATED_KEYS.get(row.getTableName().toUpperCase(Locale.ROOT));
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> entry : row.values.entrySet()) {
            Object value = entry.getValue();
            if (entry.getKey().equals(generatedKey) && (value instanceof Row.PendingKey || value == null)) {
                continue;
            }
            if (value instanceof Row.PendingKey) {
                value = ((Row.PendingKey) value).value;
                if (value == null) {
                    throw new SQLException("The key copied into " + row.getTableName() + "." + entry.getKey() + " has no value yet");
                }
            }
            columns.add(SelectQueryImpl.quote(entry.getKey()));
            params.add(value);
        }
        String sql = "INSERT INTO " + SelectQueryImpl.quote(row.getTableName()) + " (" + String.join(", ", columns)
                + ") VALUES (" + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")";
        try (PreparedStatement statement = generatedKey == null ? connection.prepareStatement(sql)
                : connection.prepareStatement(sql, new String[]{generatedKey})) {
            bind(statement, params);
            statement.executeUpdate();
            if (generatedKey != null) {
                try (ResultSet keys = statement.getGeneratedKeys()) {
                    keys.next();
                    Long key = keys.getLong(1);
                    Object value = row.values.get(generatedKey);
                    if (value instanceof Row.PendingKey) {
                        ((Row.PendingKey) value).value = key;
                    } else {
                        row.values.put(generatedKey, key);
                    }
                }
            }
        }
        row.changedColumns.clear();
    }

    private void updateRow(Row row) throws SQLException {
        if (row.changedColumns.isEmpty()) {
            return;
        }
        List<String> assignments = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (String column : row.changedColumns) {
            assignments.add(SelectQueryImpl.quote(column) + " = ?");
            params.add(row.get(column));
        }
        String sql = "UPDATE " + SelectQueryImpl.quote(row.getTableName()) + " SET " + String.join(", ", assignments)
                + " WHERE " + keyCondition(row, params);
        try (PreparedStatement statement = prepare(sql, params)) {
            statement.executeUpdate();
        }
        row.changedColumns.clear();
    }

    private void deleteRow(Row row) throws SQLException {
        List<Object> params = new ArrayList<>();
        String sql = "DELETE FROM " + SelectQueryImpl.quote(row.getTableName()) + " WHERE " + keyCondition(row, params);
        try (PreparedStatement statement = prepare(sql, params)) {
            statement.executeUpdate();
        }
    }

    private String keyCondition(Row row, List<Object> params) {
        List<String> conditions = new ArrayList<>();
        for (String key : primaryKeys.get(row.getTableName().toUpperCase(Locale.ROOT))) {
            conditions.add(SelectQueryImpl.quote(key) + " = ?");
            params.add(row.get(key));
        }
        return String.join(" AND ", conditions);
    }

    private PreparedStatement prepare(String sql, List<Object> params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        bind(statement, params);
        return statement;
    }

    private static void bind(PreparedStatement statement, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(i + 1, params.get(i));
        }
    }
}
