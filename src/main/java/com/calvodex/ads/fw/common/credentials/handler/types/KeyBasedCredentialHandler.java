/*
 * Stores, reads and checks token credentials kept as an ADSAuthCredentials row plus an
 * ADSKeyBasedAuthCredentials row holding AUTH_TOKEN, linked by AUTH_CREDENTIAL_ID. getQuery
 * supplies the join used when loading or updating by id. The create methods add the base row
 * through the parent class first, so that the token row can copy its id. validateCredential
 * gathers consumer properties, has the consumer build a validation object, runs the HTTP check
 * through the execution implementation from ObjectFactory, and records the outcome as the
 * credential's status. getInstance hands out one shared handler.
 */
package com.calvodex.ads.fw.common.credentials.handler.types;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialConstants;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;
import com.calvodex.ads.fw.common.credentials.interfaces.CredentialConsumerInterface;
import com.calvodex.ads.fw.common.credentials.interfaces.CredentialExecutionInterface;
import com.calvodex.ads.fw.common.credentials.types.KeyBasedCredentials;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyBasedCredentialHandler extends BaseCredentialHandler {

    private static final Logger LOGGER = Logger.getLogger(KeyBasedCredentialHandler.class.getName());

    /**
     * Set once by getInstance; later calls get this object whatever CredentialType they pass.
     */
    private static KeyBasedCredentialHandler instance = null;

    public KeyBasedCredentialHandler(CredentialType credentialType) {
        super(credentialType);
    }
    
    public synchronized static BaseCredentialHandler getInstance(CredentialType authCredentialType) {
        if (instance == null) {
            instance = new KeyBasedCredentialHandler(authCredentialType);
        }
        return instance;
    }

	/**
	 * Unlike the optString lookups in the basic handler, getString throws JSONException when
	 * AUTH_TOKEN is absent, so a request without a token fails here. The result is marked
	 * temporary and has no id.
	 */
	@Override
	public BaseCredential getCredential(JSONObject reqJsonObject) throws JSONException {
		KeyBasedCredentials credentials = new KeyBasedCredentials();
		credentials.setAuthToken(reqJsonObject.getString("AUTH_TOKEN"));
        credentials.setIsTempCred(Boolean.TRUE);
        
		return credentials;
	}

	/**
	 * Changes only the object in memory. The token is replaced when AUTH_TOKEN is present and kept
	 * otherwise: {} leaves the old token, while {"AUTH_TOKEN":"x"} sets "x".
	 */
	@Override
	public void updateCredential(BaseCredential credential, JSONObject credentialObject) {
		KeyBasedCredentials keyBasedCredentials = (KeyBasedCredentials) credential;
        keyBasedCredentials.setAuthToken(credentialObject.optString("AUTH_TOKEN", keyBasedCredentials.getAuthToken()));
		
	}

	/**
	 * Overwrites AUTH_TOKEN in the loaded token row. No database write happens here, so the update
	 * exists only in the returned DataObject.
	 */
	@Override
	public DataObject updateCredential(BaseCredential cred) throws Exception {
		SelectQuery selectQuery = getQuery();
		selectQuery.setCriteria(new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), cred.getAuthCredentialId(), QueryConstants.EQUAL));
		DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);

		Row row = dataObject.getFirstRow("ADSKeyBasedAuthCredentials");
		row.set("AUTH_TOKEN", ((KeyBasedCredentials) cred).getAuthToken());
		dataObject.updateRow(row);
		return dataObject;
	}
	
	  /**
	   * Both rows go into the caller's DataObject, with the token row keyed by the base row's id.
	   * With persist false nothing is written and the credential's id stays unset.
	   */
	  @Override
    public DataObject createNewCredentialEntry(BaseCredential cred, DataObject dataObject, boolean persist) throws Exception {
        Row baseCredRow = super.addAndGetBaseCredentialRow(cred, dataObject);

        Row keyBasedCredRow = new Row("ADSKeyBasedAuthCredentials");
        keyBasedCredRow.set("AUTH_CREDENTIAL_ID", baseCredRow.get("AUTH_CREDENTIAL_ID"));
        keyBasedCredRow.set("AUTH_TOKEN", ((KeyBasedCredentials) cred).getAuthToken());
        dataObject.addRow(keyBasedCredRow);
        if(persist) {
        	dataObject = DBHandler.getPersistenceObject().add(dataObject);
        	cred.setAuthCredentialId((Long) dataObject.getFirstRow("ADSAuthCredentials").get("AUTH_CREDENTIAL_ID"));
        }
        return dataObject;
    }
	

	/**
	 * The credential object is built before ACTIVE is put into the passed-in JSON, so the status
	 * is present only in the JSON that addAndGetBaseCredentialRow receives, and the caller's JSON
	 * is modified. An id of -1 creates a new base row; any other id reuses the stored base row,
	 * and only the token row is added.
	 */
	@Override
	public Long createNewCredentialEntry(JSONObject credential, Long authCredentialId) throws Exception {

        BaseCredential credentialObject = getCustomCredential(credential);
        credential.put("AUTH_CREDENTIAL_STATUS", CredentialConstants.CREDENTIAL_STATUS.ACTIVE.getStatusType());
        DataObject dataObject = new WritableDataObject();
        Row baseCredRow;
        if (authCredentialId.longValue() != -1L) { //if authCredentialId already exists then get the already build row
            baseCredRow = getBaseCredentialRow(authCredentialId);
        } else { //else create and return new row
            baseCredRow = super.addAndGetBaseCredentialRow(dataObject, credential);
        }

        Row keyBasedCredRow = new Row("ADSKeyBasedAuthCredentials");
        keyBasedCredRow.set("AUTH_CREDENTIAL_ID", baseCredRow.get("AUTH_CREDENTIAL_ID"));
        keyBasedCredRow.set("AUTH_TOKEN", ((KeyBasedCredentials) credentialObject).getAuthToken());
        dataObject.addRow(keyBasedCredRow);
        DBHandler.getPersistenceObject().add(dataObject);
        credentialObject.setAuthCredentialId((Long) baseCredRow.get("AUTH_CREDENTIAL_ID"));
        return credentialObject.getAuthCredentialId();
    }

	/**
	 * The HTTP result sets ACTIVE or INACTIVE, and the method returns the same flag. Any exception
	 * marks the credential INACTIVE and is rethrown.
	 */
	@Override
	public boolean validateCredential(BaseCredential credential, JSONObject additionalProps, String consumerName) throws Exception {
		 //Fetch additional properties from the consumer to perform token validation
        try {
            CredentialConsumerInterface moduleCredentialImpl = CredentialHandler.getConsumerImpl(consumerName);
            JSONObject moduleProps = moduleCredentialImpl.getConsumerDetailsForCredential(credential);
            // Merging happens only when the consumer returned properties; a null moduleProps is
            // still handed to both validation calls below.
            if (moduleProps != null) {
                JSONUtil.mergeJSON(additionalProps, moduleProps, false);
            }
            Object credentialValidationObject = moduleCredentialImpl.validateKeyCredentialDetails(moduleProps, (KeyBasedCredentials) credential);
            CredentialExecutionInterface credentialExecutionInterface = (CredentialExecutionInterface) ObjectFactory.getInstance().getImpl("CREDENTIAL_EXECUTION_IMPL");
            HttpUtil.HttpResult httpResult = credentialExecutionInterface.validateKeyCredential(credentialValidationObject, (KeyBasedCredentials) credential, moduleProps);
            CredentialHandler.updateCredentialStatus(credential, httpResult.isSuccess() ? CredentialConstants.CREDENTIAL_STATUS.ACTIVE : CredentialConstants.CREDENTIAL_STATUS.INACTIVE);
            return httpResult.isSuccess();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred while validating credential :: " + e.getMessage(), e);
            CredentialHandler.updateCredentialStatus(credential, CredentialConstants.CREDENTIAL_STATUS.INACTIVE);
            throw e;
        }
	}

	/**
	 * Appends the fetched rows to the caller's DataObject. The id on the result is taken from the
	 * token row rather than from the argument.
	 */
	@Override
	public BaseCredential getCredential(Long credentialId, DataObject dataObject) throws Exception {
		SelectQuery selectQuery = getQuery();
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL));
        dataObject.append(DBHandler.getPersistenceObject().get(selectQuery));

        Row keyBasedCredRow = dataObject.getRow("ADSKeyBasedAuthCredentials");
        Row baseCredRow = dataObject.getRow("ADSAuthCredentials");
        KeyBasedCredentials keyBasedCredentials = new KeyBasedCredentials();
        keyBasedCredentials.setAuthCredentialId((Long)keyBasedCredRow.get("AUTH_CREDENTIAL_ID"));
        keyBasedCredentials.setCredentialStatus((Long)baseCredRow.get("AUTH_CREDENTIAL_STATUS"));
        keyBasedCredentials.setAuthToken((String)keyBasedCredRow.get("AUTH_TOKEN"));
        keyBasedCredentials.setCredentialType(credentialType);
		return keyBasedCredentials;
	}
	
	  /**
	   * Joins the base and token tables on AUTH_CREDENTIAL_ID and selects every column of both;
	   * callers add the id filter.
	   */
	  @Override
    public SelectQuery getQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAuthCredentials"));
        selectQuery.addJoin(new Join("ADSAuthCredentials", "ADSKeyBasedAuthCredentials", new String[]{"AUTH_CREDENTIAL_ID"},
                new String[]{"AUTH_CREDENTIAL_ID"}, 1));
        selectQuery.addSelectColumn(Column.getColumn("ADSAuthCredentials", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSKeyBasedAuthCredentials", "*"));
        return selectQuery;
    }
	
    /**
     * Token credentials are never renewed by this handler.
     */
    @Override
    public boolean isCredentialRenewable(BaseCredential credential) {
        return false;
    }

    /**
     * tableNames is ignored; the token table is always passed before the base table.
     */
    @Override
    public boolean deleteCredential(Long credentialId, String... tableNames) {
        return super.deleteCredential(credentialId, "ADSKeyBasedAuthCredentials", "ADSAuthCredentials");
    }
    
    /**
     * Returns an empty token credential for callers to fill.
     */
    @Override
    public BaseCredential getCredentialInstance() throws JSONException {
    	return new KeyBasedCredentials();
    }

}
