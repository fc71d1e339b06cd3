package com.calvodex.ads.fw.common.credentials.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.TableNameConstants;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for one handler per credential type. The CredentialType given at construction picks the
 * ADSAuthCredentialTypes row and the config table name. Subclasses supply parsing, persistence and
 * the select query, and the hooks below default to null, false or doing nothing.
 */
public abstract class BaseCredentialHandler {

    public CredentialType credentialType;

    public BaseCredentialHandler(CredentialType credentialType){
        this.credentialType = credentialType;
    }

    public abstract BaseCredential getCredential(JSONObject json) throws JSONException;

    public abstract DataObject updateCredential(BaseCredential credential) throws Exception;

    public abstract DataObject createNewCredentialEntry(BaseCredential credential, DataObject dataObject, boolean isNew) throws Exception;

    public abstract BaseCredential getCredential(Long credentialId, DataObject dataObject) throws Exception;

    /**
     * Creates a new credential entry from the given credential details.
     * @param credential Credential details
     * @param authCredentialId Not used by the default implementation
     * @return AuthCredentialId
     * @throws Exception Exception
     */
    public Long createNewCredentialEntry(JSONObject credential, Long authCredentialId) throws Exception {
        // The id is read back from credentialObject, not from the DataObject the overload returns,
        // which is dropped. That overload must therefore store the new id on the credential.
        BaseCredential credentialObject = this.getCustomCredential(credential);
        this.createNewCredentialEntry(credentialObject, new WritableDataObject(), true);
        return credentialObject.getAuthCredentialId();
    }

    /**
     * Get credential using Base credential type and sub type
     * @param baseCredentialType
     * @param credentialSubType
     * @return Base Credential Object, null by default
     */
    public BaseCredential getCredential(Long baseCredentialType, String credentialSubType) throws Exception {
        return null;
    }

    public abstract SelectQuery getQuery();

    /**
     * Method to verify credentials
     * @param baseCredential
     * @param additionalInfo
     * @return status of verify credentials, null by default
     */
    public Integer verifyCredentials(BaseCredential baseCredential, JSONObject additionalInfo) throws Exception {
        return null;
    }

    public String getCredentialTableName() {
        return credentialType.getConfigTableName();
    }

    public BaseCredential getCustomCredential(JSONObject json) throws JSONException {
        // Name and description are set after the subclass builds the credential, so they override
        // anything it set. Absent keys give null rather than an empty string.
        BaseCredential credential = this.getCredential(json);
        credential.setCredentialType(credentialType);
        credential.setAuthCredName(json.optString(TableNameConstants.ADSAuthCredentials.AUTH_CREDENTIAL_NAME, null));
        credential.setDescription(json.optString(TableNameConstants.ADSAuthCredentials.DESCRIPTION, null));
        return credential;
    }
    public BaseCredential getCredential(Long authCredentialId) throws Exception {
        // The subclass fills this DataObject and must include an ADSAuthCredentials row. Name and
        // description are read from that row, not from the subclass.
        DataObject dataObject = DBHandler.getPersistenceObject().constructDataObject();
        BaseCredential credential = this.getCredential(authCredentialId, dataObject);

        Row row = dataObject.getRow(TableNameConstants.ADSAuthCredentials.TABLE);
        credential.setAuthCredName((String) row.get(TableNameConstants.ADSAuthCredentials.AUTH_CREDENTIAL_NAME));
        credential.setDescription((String) row.get(TableNameConstants.ADSAuthCredentials.DESCRIPTION));
        return credential;
    }

    /**
     * Used to create an instance of the credential
     * @return Credential object
     * @throws Exception
     */
    public abstract BaseCredential getCredentialInstance() throws Exception;

    /**
     * Update the credential entry with id (authCredentialId) for a credential type
     * @param credential Request body
     * @throws Exception Exception
     */
    public void updateCredentialEntry(BaseCredential credential) throws Exception {
        DataObject dataObject = this.updateCredential(credential);
        // Only the description is copied onto the base row here; the name stays as
        // updateCredential returned it. updateRow marks the row changed before the whole
        // DataObject is written.
        Row row = dataObject.getFirstRow(TableNameConstants.ADSAuthCredentials.TABLE);
        row.set(TableNameConstants.ADSAuthCredentials.DESCRIPTION, credential.getDescription());
        dataObject.updateRow(row);
        DBHandler.getPersistenceObject().update(dataObject);
    }

    public boolean deleteCredential(Long authCredentialId, String... configurationTableName) {
        // getQuery must include ADSAuthCredentials so this criteria column resolves, and every
        // table passed in so getRow can find a row there.
        SelectQuery query = this.getQuery();
        query.setCriteria(new Criteria(
            Column.getColumn(TableNameConstants.ADSAuthCredentials.TABLE, TableNameConstants.ADSAuthCredentials.AUTH_CREDENTIAL_ID),
            authCredentialId,
            QueryConstants.EQUAL));

        try {
            DataObject dataObject = DBHandler.getPersistenceObject().get(query);
            // Removes one row per named table. With no table names the update runs with nothing
            // deleted, and the method still returns true.
            for (String configuration : configurationTableName) {
                Row row = dataObject.getRow(configuration);
                dataObject.deleteRow(row);
            }
            DBHandler.getPersistenceObject().update(dataObject);
        } catch (Exception e) {
            Logger.getLogger(BaseCredentialHandler.class.getName()).log(Level.INFO, "Exception occurred while deleting credentials", e);
            return false;
        }
        return true;
    }

    /**
     * This has been deprecated.
     * Be careful in using this.
     * A func to add a new row in ADSAuthCredentials table, based on credentialType only
     * @param dataObject to write
     * @return new row object
     * @throws DataAccessException DataAccess exception.
     */
    @Deprecated
    public Row addAndGetBaseCredentialRow(DataObject dataObject) throws DataAccessException {
        // Passing null leaves name and description null on the new row.
        return this.addAndGetBaseCredentialRow(null, dataObject);
    }
    
    /**
     * Add a new row in ADSAuthCredentials table, based on credentialType and credential object
     * @param credential credential details, may be null
     * @param dataObject to write
     * @return new row object
     * @throws DataAccessException DataAccess exception.
     */
    public Row addAndGetBaseCredentialRow(BaseCredential credential, DataObject dataObject) throws DataAccessException {
        /* Get objects for corresponding credential types */
        DataObject authCredentialTypes = DBUtil.getDataObject(TableNameConstants.ADSAuthCredentialTypes.TABLE, TableNameConstants.ADSAuthCredentialTypes.AUTH_TYPE_NAME, credentialType.getType());

        // AUTH_TYPE_ID comes from the type row whose AUTH_TYPE_NAME equals
        // credentialType.getType(). The row is only added to dataObject; nothing is persisted
        // here, and AUTH_CREDENTIAL_ID is not set.
        Row authCredentialsRow = new Row(TableNameConstants.ADSAuthCredentials.TABLE);
        authCredentialsRow.set(TableNameConstants.ADSAuthCredentials.AUTH_TYPE_ID, authCredentialTypes.getRow(TableNameConstants.ADSAuthCredentialTypes.TABLE).get(TableNameConstants.ADSAuthCredentialTypes.AUTH_TYPE_ID));
        authCredentialsRow.set(TableNameConstants.ADSAuthCredentials.AUTH_CREDENTIAL_NAME, credential != null ? credential.getAuthCredName() : null);
        authCredentialsRow.set(TableNameConstants.ADSAuthCredentials.DESCRIPTION, credential != null ? credential.getDescription() : null);

        dataObject.addRow(authCredentialsRow);
        return authCredentialsRow;
    }
    
	/**
	 * Unlike the overload above, this one sets status, rotation and visibility from params but
	 * never the description.
	 */
	public Row addAndGetBaseCredentialRow(DataObject dataObject, JSONObject params) throws Exception {
		/* Get objects for corresponding credential types */
		DataObject authCredentialTypes = DBUtil.getDataObject(TableNameConstants.ADSAuthCredentialTypes.TABLE,
		TableNameConstants.ADSAuthCredentialTypes.AUTH_TYPE_NAME, credentialType.getType());
		Row authCredentialsRow = new Row(TableNameConstants.ADSAuthCredentials.TABLE);
		authCredentialsRow.set(TableNameConstants.ADSAuthCredentials.AUTH_TYPE_ID,
		authCredentialTypes.getRow(TableNameConstants.ADSAuthCredentialTypes.TABLE).get(TableNameConstants.ADSAuthCredentialTypes.AUTH_TYPE_ID));
		authCredentialsRow.set(TableNameConstants.ADSAuthCredentials.AUTH_CREDENTIAL_NAME,params.optString(TableNameConstants.ADSAuthCredentials.AUTH_CREDENTIAL_NAME, null));
		// An absent key stores null. A present value that cannot be read as a number makes getLong
		// throw JSONException.
		authCredentialsRow.set(TableNameConstants.ADSAuthCredentials.AUTH_CREDENTIAL_STATUS,!params.has(TableNameConstants.ADSAuthCredentials.AUTH_CREDENTIAL_STATUS)? null: Long.valueOf(params.getLong(TableNameConstants.ADSAuthCredentials.AUTH_CREDENTIAL_STATUS)));
		// When params omit the flags, the credential is not rotatable and is visible.
		authCredentialsRow.set(TableNameConstants.ADSAuthCredentials.IS_CREDENTIAL_ROTATABLE, params.optBoolean(TableNameConstants.ADSAuthCredentials.IS_CREDENTIAL_ROTATABLE, Boolean.FALSE));
		authCredentialsRow.set(TableNameConstants.ADSAuthCredentials.IS_VISIBLE, params.optBoolean(TableNameConstants.ADSAuthCredentials.IS_VISIBLE, Boolean.TRUE));

		dataObject.addRow(authCredentialsRow);
		return authCredentialsRow;
	}

    public Row getBaseCredentialRow(Long authCredentialId) throws Exception {
        return DBUtil.getRowFromTable(TableNameConstants.ADSAuthCredentials.TABLE, TableNameConstants.ADSAuthCredentials.AUTH_CREDENTIAL_ID, authCredentialId);
    }

    public static Boolean isCredentialNameExist(JSONObject requestBody) throws Exception {
        // get throws JSONException when the name key is missing. Any row with the name counts,
        // whatever its credential type.
        DataObject dataObject = DBUtil.getDataObject(TableNameConstants.ADSAuthCredentials.TABLE, TableNameConstants.ADSAuthCredentials.AUTH_CREDENTIAL_NAME, requestBody.get(TableNameConstants.ADSAuthCredentials.AUTH_CREDENTIAL_NAME));
        return !dataObject.isEmpty();
    }

    /**
     * Function to validate credential using credential details from DB.
     * @param credential
     * @param moduleProps
     * @param consumerName
     * @return
     * @throws Exception
     */
    public boolean validateCredential(BaseCredential credential, JSONObject moduleProps, String consumerName) throws Exception {
        return false;
    }

    /**
     * Function to revoke credential 
     * @param authCredentialId
     * @param consumerName
     * @param moduleProps
     * @return
     * @throws Exception
     */
    public boolean revokeCredential(Long authCredentialId, String consumerName, JSONObject moduleProps) throws Exception {
        return false;
    }

    /**
     * Function to rotate credential
     * @param credential
     * @param moduleProps
     * @param consumerName
     * @throws Exception
     */
    public void rotateCredential(BaseCredential credential, JSONObject moduleProps, String consumerName) throws Exception {}

    /**
     * Function to renew credential
     * @param credential
     * @param consumerName
     * @return
     * @throws Exception
     */
    public boolean renewCredential(BaseCredential credential, String consumerName) throws Exception {
        return false;
    }
    
    public boolean renewCredential(BaseCredential credential, String consumerName, JSONObject userAddedProps) throws Exception {
        return false;
    }

    public void updateCredential(BaseCredential baseCredential, JSONObject additionalProps) throws Exception {}

    public boolean isCredentialExpired(BaseCredential baseCredential) {
        return Boolean.FALSE;
    }

    /**
     * Function to check whether a credential type is renewable or not
     * @param baseCredential
     * @return
     */
    public boolean isCredentialRenewable(BaseCredential baseCredential) {
        return Boolean.FALSE;
    }

    public boolean isDuplicateCredential(Object credential, String authTypeName, Long authCredentialId) throws Exception {
        return Boolean.FALSE;
    }

    protected String getValue(String value) {
        // Trims surrounding whitespace, and null passes through. For example, "  " becomes "".
        if(value != null) {
            return value.trim();
        }
        else {
            return null;
        }
    }

    /**
     * Names are matched as exact column strings. USERNAME and PASSWORD match the columns of that
     * name in every table that has one.
     */
    private static final String[] ENCRYPTED_KEYS = { "USERNAME",  "PASSWORD", "AUTH_TOKEN", "CLIENT_KEY", "SECRET_KEY", "ACCESS_TOKEN", "REFRESH_TOKEN", "USERNAME_OR_COMMUNITY", "AUTH_PHRASE", "PRIV_PHRASE" };

    /**
     * Function to get credential keys that should be encrypted.
     */
    public static String[] getEncryptedKeyNames() {
        return ENCRYPTED_KEYS;
    }

    /**
     * 
     * @param tableName :       Name of the table where data needs to be updated
     * @param columnNameValue : Map containing column name, new value
     * @param criteria :        Criteria for the rows to be updated
     * @param multipleRows :    Optional flag, not used by this implementation
     * @throws Exception
     */
    public void executeUpdateQuery(String tableName, Map<String, Object> columnNameValue, Criteria criteria, boolean... multipleRows) throws Exception {
        // Copies the map into JSON for DBUtil.updateRow. The org.json put removes a key whose
        // value is null, so null entries are dropped rather than written as null. multipleRows is
        // never read.
        JSONObject updateObject = new JSONObject();
        for (String column : columnNameValue.keySet()) {
            updateObject.put(column, columnNameValue.get(column));
        }
        DBUtil.updateRow(tableName, criteria, updateObject);
    }
}
