/*
 * Reaches the handler for a credential's type without the caller naming it. getCredential reads
 * the base row, follows its AUTH_TYPE_ID to the type row, and loads the handler class named there
 * by reflection. validate instead dispatches on the type already held by the credential. The
 * status, base-table and type-change methods write straight to ADSAuthCredentials through DBUtil.
 * Consumers are also built by reflection, from the class name registered in
 * ADSCredentialConsumers.
 */
package com.calvodex.ads.fw.common.credentials;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;
import com.calvodex.ads.fw.common.credentials.interfaces.CredentialConsumerInterface;
import com.calvodex.ads.fw.common.db.DBUtil;

import org.json.JSONObject;

/**
 * Static entry points that reach a credential's handler through its stored type.
 */
public class CredentialHandler {

    /**
     * Creates the consumer implementation registered under consumerName in ADSCredentialConsumers.
     */
    public static CredentialConsumerInterface getConsumerImpl(String consumerName) throws Exception {
        Row consumerRow = DBUtil.getRowFromTable(TableNameConstants.ADSCredentialConsumers.TABLE, TableNameConstants.ADSCredentialConsumers.CONSUMER_NAME, consumerName);
        if (consumerRow == null) {
            throw new Exception("No credential consumer registered as :: " + consumerName);
        }
        String implClass = (String) consumerRow.get(TableNameConstants.ADSCredentialConsumers.CONSUMER_CREDENTIAL_IMPL);
        // The registered class needs an accessible no-argument constructor and must implement
        // CredentialConsumerInterface, or the reflective call or the cast throws.
        return (CredentialConsumerInterface) Class.forName(implClass).getDeclaredConstructor().newInstance();
    }

    /**
     * Loads a stored credential through the handler of its stored type.
     */
    public static BaseCredential getCredential(Long authCredentialId) throws Exception {
        // Takes two lookups: the base row supplies AUTH_TYPE_ID, and the type row supplies the
        // name that CredentialType needs. The id must have a base row, and its type id a type row,
        // before this runs.
        Row baseCredRow = DBUtil.getRowFromTable(TableNameConstants.ADSAuthCredentials.TABLE, TableNameConstants.ADSAuthCredentials.AUTH_CREDENTIAL_ID, authCredentialId);
        Row typeRow = DBUtil.getRowFromTable(TableNameConstants.ADSAuthCredentialTypes.TABLE, TableNameConstants.ADSAuthCredentialTypes.AUTH_TYPE_ID, baseCredRow.get(TableNameConstants.ADSAuthCredentials.AUTH_TYPE_ID));
        // The CredentialType constructor reads the same type row a second time, by name, to fill
        // in its handler class and config table.
        CredentialType credentialType = new CredentialType((String) typeRow.get(TableNameConstants.ADSAuthCredentialTypes.AUTH_TYPE_NAME));
        return getHandler(credentialType).getCredential(authCredentialId);
    }

    /**
     * Uses the type already held on the credential, so picking the handler needs no database
     * lookup.
     */
    public static boolean validate(BaseCredential credential, JSONObject props, String consumerName) throws Exception {
        return getHandler(credential.getCredentialType()).validateCredential(credential, props, consumerName);
    }

    public static void updateCredentialStatus(BaseCredential credential, CredentialConstants.CREDENTIAL_STATUS status) throws Exception {
        // The status is set on the object first, so the object changes even if the database write
        // below throws.
        credential.setCredentialStatus(status.getStatusType());
        JSONObject updateObject = new JSONObject();
        updateObject.put(TableNameConstants.ADSAuthCredentials.AUTH_CREDENTIAL_STATUS, status.getStatusType());
        updateAuthCredentialBaseTable(credential.getAuthCredentialId(), updateObject);
    }

    /**
     * Writes the values of the keys that are ADSAuthCredentials columns to that credential's row.
     */
    public static void updateAuthCredentialBaseTable(Long authCredentialId, JSONObject updateObject) throws Exception {
        // An id with no row matches nothing, and DBUtil.updateRow then has no row to change.
        DBUtil.updateRow(TableNameConstants.ADSAuthCredentials.TABLE, new Criteria(Column.getColumn(TableNameConstants.ADSAuthCredentials.TABLE,
                TableNameConstants.ADSAuthCredentials.AUTH_CREDENTIAL_ID), authCredentialId, QueryConstants.EQUAL), updateObject);
    }

    /**
     * Removes the credential's row from its old type's config table and points its base row at
     * the type named newTypeName.
     */
    public static void clearCredentialEntry(BaseCredential credential, String configTableName, String newTypeName) throws Exception {
        // Deletes by AUTH_CREDENTIAL_ID, so the config table must have a column of that name.
        DBUtil.deleteRow(configTableName, new Criteria(Column.getColumn(configTableName, TableNameConstants.ADSAuthCredentials.AUTH_CREDENTIAL_ID),
                credential.getAuthCredentialId(), QueryConstants.EQUAL));
        JSONObject updateObject = new JSONObject();
        // Gets the new type's AUTH_TYPE_ID by reading its row by name.
        updateObject.put(TableNameConstants.ADSAuthCredentials.AUTH_TYPE_ID, new CredentialType(newTypeName).getAuthTypeId());
        updateAuthCredentialBaseTable(credential.getAuthCredentialId(), updateObject);
    }

    private static BaseCredentialHandler getHandler(CredentialType credentialType) throws Exception {
        // invoke(null, ...) works only because getInstance is static. Its result must be a
        // BaseCredentialHandler, or the cast throws ClassCastException.
        return (BaseCredentialHandler) Class.forName(credentialType.getHandlerClass())
                .getMethod("getInstance", CredentialType.class).invoke(null, credentialType);
    }
}
