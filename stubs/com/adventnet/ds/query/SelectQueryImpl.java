/*
 * Stand-in for the persistence framework the library runs on: the plain SelectQuery.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SelectQueryImpl implements SelectQuery {

    private final Table baseTable;
    private final List<Join> joins = new ArrayList<>();
    private final List<Column> selectColumns = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    /** Quotes a table or column name as the database stores it. */
    public static String quote(String name) {
        return '"' + name.toUpperCase(Locale.ROOT) + '"';
    }

    @Override
    public void addJoin(Join join) {
        joins.add(join);
    }

    @Override
    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    @Override
    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    @Override
    public Table getBaseTable() {
        return baseTable;
    }

    @Override
    public List<Join> getJoins() {
        return joins;
    }

    @Override
    public List<Column> getSelectColumns() {
        return selectColumns;
    }

    @Override
    public Criteria getCriteria() {
        return criteria;
    }
}
