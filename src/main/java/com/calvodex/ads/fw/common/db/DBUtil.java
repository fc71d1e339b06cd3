/*
 * Wraps DBHandler's single Persistence for work on one table. Every read goes through the private
 * getDataObject, which fetches the rows of tableName that match a Criteria. The public helpers
 * build an equality Criteria, take the first row, or change the matched rows and write them back.
 * getJoinQuery only builds a query and leaves running it to the caller.
 */
package com.calvodex.ads.fw.common.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Shortcuts for single-table reads, updates and deletes through DBHandler's Persistence.
 */
public class DBUtil {

    /**
     * Matches on equality only; for other conditions use getRowFromTable with a Criteria.
     */
    public static DataObject getDataObject(String tableName, String columnName, Object value) throws DataAccessException {
        return getDataObject(tableName, new Criteria(Column.getColumn(tableName, columnName), value, QueryConstants.EQUAL));
    }

    /**
     * The first row matched, or null.
     */
    public static Row getRowFromTable(String tableName, String columnName, Object value) throws DataAccessException {
        return getDataObject(tableName, columnName, value).getFirstRow(tableName);
    }

    public static Row getRowFromTable(String tableName, Criteria criteria) throws DataAccessException {
        return getDataObject(tableName, criteria).getFirstRow(tableName);
    }

    /**
     * Writes the values of updateObject's keys that are columns of tableName to every row matched.
     */
    public static void updateRow(String tableName, Criteria criteria, JSONObject updateObject) throws DataAccessException {
        DataObject dataObject = getDataObject(tableName, criteria);
        Iterator<Row> rows = dataObject.getRows(tableName);
        while (rows.hasNext()) {
            Row row = rows.next();
            // Only keys that are columns of the row are copied, so extra keys such as NOT_A_COLUMN
            // in the tests are skipped without error.
            for (String column : row.getColumns()) {
                if (updateObject.has(column)) {
                    row.set(column, updateObject.get(column));
                }
            }
            // Marks the row as changed inside the DataObject; nothing reaches the database until
            // the single update call after the loop.
            dataObject.updateRow(row);
        }
        // Writes all matched rows at once; with no match the DataObject holds no changed rows.
        DBHandler.getPersistenceObject().update(dataObject);
    }

    /**
     * True when a row was deleted.
     */
    public static Boolean deleteRow(String tableName, Criteria criteria) throws DataAccessException {
        // A second delete of the same id finds nothing and so answers false.
        return DBHandler.getPersistenceObject().delete(criteria) > 0;
    }

    public static SelectQuery getJoinQuery(String baseTable, String joinTable, String baseColumn, String joinColumn, int joinType, Criteria criteria) {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(baseTable));
        selectQuery.addJoin(new Join(baseTable, joinTable, new String[]{baseColumn}, new String[]{joinColumn}, joinType));
        selectQuery.setCriteria(criteria);
        return selectQuery;
    }

    private static DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException {
        return DBHandler.getPersistenceObject().get(tableName, criteria);
    }
}
