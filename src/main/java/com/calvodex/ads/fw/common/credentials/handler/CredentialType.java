/*
 * Loads one credential type's definition by name from ADSAuthCredentialTypes in the constructor
 * and keeps its id, name, handler class and config table as final fields. CredentialHandler uses
 * the handler class to pick a handler by reflection, and uses the id when it moves a credential to
 * another type.
 */
package com.calvodex.ads.fw.common.credentials.handler;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.TableNameConstants;
import com.calvodex.ads.fw.common.db.DBUtil;

/**
 * One row of ADSAuthCredentialTypes: the type's name, its handler class and its config table.
 */
public class CredentialType {

    private final Long authTypeId;
    private final String type;
    private final String handlerClass;
    private final String configTableName;

    /**
     * Reads the ADSAuthCredentialTypes row whose AUTH_TYPE_NAME is typeName.
     */
    public CredentialType(String typeName) throws Exception {
        // Each construction queries the database, with nothing cached. typeName must match a
        // stored row, because typeRow is read at once.
        Row typeRow = DBUtil.getRowFromTable(TableNameConstants.ADSAuthCredentialTypes.TABLE, TableNameConstants.ADSAuthCredentialTypes.AUTH_TYPE_NAME, typeName);
        this.authTypeId = (Long) typeRow.get(TableNameConstants.ADSAuthCredentialTypes.AUTH_TYPE_ID);
        this.type = (String) typeRow.get(TableNameConstants.ADSAuthCredentialTypes.AUTH_TYPE_NAME);
        this.handlerClass = (String) typeRow.get(TableNameConstants.ADSAuthCredentialTypes.HANDLER_CLASS);
        this.configTableName = (String) typeRow.get(TableNameConstants.ADSAuthCredentialTypes.CONFIG_TABLE_NAME);
    }

    public Long getAuthTypeId() {
        return authTypeId;
    }

    public String getType() {
        return type;
    }

    public String getHandlerClass() {
        return handlerClass;
    }

    public String getConfigTableName() {
        return configTableName;
    }
}
