/*
 * Stand-in for the persistence framework the library runs on: a condition on columns, rendered
 * as SQL with every value bound as a parameter.
 */
package com.adventnet.ds.query;

import java.util.List;

public class Criteria {

    private final Column column;
    private final Object value;
    private final int comparator;
    private final Criteria left;
    private final Criteria right;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, null, null);
    }

    private Criteria(Column column, Object value, int comparator, Criteria left, Criteria right) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.left = left;
        this.right = right;
    }

    public Criteria and(Criteria criteria) {
        return new Criteria(null, null, -1, this, criteria);
    }

    /** The table of the first column this condition names. */
    public String getTableName() {
        return left != null ? left.getTableName() : column.getTableName();
    }

    /** Appends this condition's SQL and adds its values to params, in order. */
    public String toSQL(List<Object> params) {
        if (left != null) {
            return "(" + left.toSQL(params) + ") AND (" + right.toSQL(params) + ")";
        }
        String name = SelectQueryImpl.quote(column.getTableName()) + "." + SelectQueryImpl.quote(column.getColumnName());
        switch (comparator) {
            case QueryConstants.EQUAL:
                params.add(value);
                return name + " = ?";
            case QueryConstants.NOT_EQUAL:
                params.add(value);
                return name + " <> ?";
            case QueryConstants.IN:
                StringBuilder in = new StringBuilder(name).append(" IN (");
                Object[] values = (Object[]) value;
                for (int i = 0; i < values.length; i++) {
                    params.add(values[i]);
                    in.append(i == 0 ? "?" : ", ?");
                }
                return in.append(")").toString();
            default:
                throw new IllegalArgumentException("Unsupported comparator :: " + comparator);
        }
    }
}
