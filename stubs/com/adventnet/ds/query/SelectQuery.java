/*
 * Stand-in for the persistence framework the library runs on: a select over joined tables.
 */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

    void addJoin(Join join);

    void addSelectColumn(Column column);

    void setCriteria(Criteria criteria);

    Table getBaseTable();

    List<Join> getJoins();

    List<Column> getSelectColumns();

    Criteria getCriteria();
}
