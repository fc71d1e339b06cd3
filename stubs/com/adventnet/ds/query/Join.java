/*
 * Stand-in for the persistence framework the library runs on: a join of two tables on pairs of
 * columns; type 2 is an inner join, 1 a left outer join.
 */
package com.adventnet.ds.query;

public class Join {

    private final String baseTable;
    private final String joinTable;
    private final String[] baseColumns;
    private final String[] joinColumns;
    private final int joinType;

    public Join(String baseTable, String joinTable, String[] baseColumns, String[] joinColumns, int joinType) {
        this.baseTable = baseTable;
        this.joinTable = joinTable;
        this.baseColumns = baseColumns;
        this.joinColumns = joinColumns;
        this.joinType = joinType;
    }

    public String toSQL() {
        StringBuilder sql = new StringBuilder(joinType == 1 ? " LEFT OUTER JOIN " : " INNER JOIN ")
                .append(SelectQueryImpl.quote(joinTable)).append(" ON ");
        for (int i = 0; i < baseColumns.length; i++) {
            sql.append(i == 0 ? "" : " AND ")
                    .append(SelectQueryImpl.quote(baseTable)).append('.').append(SelectQueryImpl.quote(baseColumns[i]))
                    .append(" = ")
                    .append(SelectQueryImpl.quote(joinTable)).append('.').append(SelectQueryImpl.quote(joinColumns[i]));
        }
        return sql.toString();
    }
}
