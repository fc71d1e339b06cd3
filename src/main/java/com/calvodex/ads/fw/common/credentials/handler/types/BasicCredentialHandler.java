/*
 * Stores, reads and checks username/password credentials kept as an ADSAuthCredentials row plus a
 * matching ADSBasicAuthCredentials row, linked by AUTH_CREDENTIAL_ID. getQuery builds the join
 * that the load and update methods filter by id. Both create methods add the base row through the
 * parent class before adding the linked row keyed by its id. validateCredential asks the named
 * consumer for extra properties and a validation object, runs an HTTP check through the configured
 * execution implementation, and records ACTIVE or INACTIVE on the credential. getInstance hands
 * out one shared handler.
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
import com.calvodex.ads.fw.common.credentials.types.BasicCredentials;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicCredentialHandler extends BaseCredentialHandler {

    private static final Logger LOGGER = Logger.getLogger(BasicCredentialHandler.class.getName());

    /**
     * Set lazily by getInstance and never replaced, so the first CredentialType passed there is
     * the one every later caller gets.
     */
    private static BasicCredentialHandler instance = null;

    public BasicCredentialHandler(CredentialType credentialType) {
        super(credentialType);
    }

    /**
     * Synchronized so that concurrent first calls create only one handler; once the instance
     * exists, the argument is ignored.
     */
    public synchronized static BaseCredentialHandler getInstance(CredentialType authCredentialType) {
        if (instance == null) {
            instance = new BasicCredentialHandler(authCredentialType);
        }
        return instance;
    }

	/**
	 * Builds an unsaved, temporary credential from request JSON; a missing USERNAME or PASSWORD
	 * key yields null because optString defaults to null here. Only the username goes through
	 * getValue, while the password is stored as given.
	 */
	@Override
	public BaseCredential getCredential(JSONObject reqJsonObject) throws JSONException {
		BasicCredentials credential = new BasicCredentials();
        credential.setUserName(getValue(reqJsonObject.optString("USERNAME", null)));
        credential.setPassword(reqJsonObject.optString("PASSWORD", null));
        credential.setIsTempCred(Boolean.TRUE);
        
		return credential;
	}

	
	/**
	 * Loads the joined rows for the credential's id and overwrites USERNAME and PASSWORD in the
	 * basic row. This method issues no database write, so the change exists only in the returned
	 * DataObject.
	 */
	@Override
	public DataObject updateCredential(BaseCredential cred) throws Exception {
		
		SelectQuery selectQuery = getQuery();
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), cred.getAuthCredentialId(), QueryConstants.EQUAL));

        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);

        Row row = dataObject.getFirstRow("ADSBasicAuthCredentials");
        row.set("USERNAME", ((BasicCredentials) cred).getUserName());
        row.set("PASSWORD", ((BasicCredentials) cred).getPassword());
        dataObject.updateRow(row);
        return dataObject;
	}

	
    /**
     * Any exception, including one from the consumer lookup or the HTTP call, marks the credential
     * INACTIVE before it is rethrown, so a failed check does not leave an earlier ACTIVE status in
     * place.
     */
    @Override
    public boolean validateCredential(BaseCredential baseCredential, JSONObject additionalProps, String consumerName) throws Exception {
        try {
            CredentialConsumerInterface moduleCredentialImpl = CredentialHandler.getConsumerImpl(consumerName);
            JSONObject moduleProps = moduleCredentialImpl.getConsumerDetailsForCredential(baseCredential);
            if (moduleProps != null) {
                JSONUtil.mergeJSON(additionalProps, moduleProps, false);
            }
            // moduleProps may still be null here when the consumer returned none; it is passed on
            // as is.
            Object credentialValidationObject = moduleCredentialImpl.validateBasicCredentialDetails(moduleProps, (BasicCredentials) baseCredential);
            CredentialExecutionInterface credentialExecutionInterface = (CredentialExecutionInterface) ObjectFactory.getInstance().getImpl("CREDENTIAL_EXECUTION_IMPL");
            HttpUtil.HttpResult httpResult = credentialExecutionInterface.validateBasicCredential(credentialValidationObject, (BasicCredentials) baseCredential, moduleProps);
            CredentialHandler.updateCredentialStatus(baseCredential, httpResult.isSuccess() ? CredentialConstants.CREDENTIAL_STATUS.ACTIVE : CredentialConstants.CREDENTIAL_STATUS.INACTIVE);
            return httpResult.isSuccess();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred while validating credential :: " + e.getMessage(), e);
            CredentialHandler.updateCredentialStatus(baseCredential, CredentialConstants.CREDENTIAL_STATUS.INACTIVE);
            throw e;
        }
    }
    
	/**
	 * Adds both rows to the caller's DataObject, and the basic row copies AUTH_CREDENTIAL_ID from
	 * the base row so the two join. With persist false nothing is written and the credential's id
	 * is left unset, so adding the DataObject is left to the caller.
	 */
	@Override
    public DataObject createNewCredentialEntry(BaseCredential credential, DataObject dataObject, boolean persist) throws Exception {
        Row baseCredRow = super.addAndGetBaseCredentialRow(credential, dataObject);
        
        //Build the basic auth credential row
        Row basicCredRow = new Row("ADSBasicAuthCredentials");
        basicCredRow.set("AUTH_CREDENTIAL_ID", baseCredRow.get("AUTH_CREDENTIAL_ID"));
        basicCredRow.set("USERNAME", ((BasicCredentials) credential).getUserName());
        basicCredRow.set("PASSWORD", ((BasicCredentials) credential).getPassword());
        dataObject.addRow(basicCredRow);
        if(persist) {
        	dataObject = DBHandler.getPersistenceObject().add(dataObject);
            // The id is read from the DataObject returned by add, not from the one built above.
            credential.setAuthCredentialId((Long) dataObject.getFirstRow("ADSAuthCredentials").get("AUTH_CREDENTIAL_ID"));
        }
        return dataObject;
    }
	
	
	/**
	 * An authCredentialId of -1 means no base row exists yet, so one is built from the JSON into
	 * the new DataObject. Any other value reuses the stored base row, and only the basic row is
	 * added. A null id fails on unboxing.
	 */
	@Override
    public Long createNewCredentialEntry(JSONObject credentialObject, Long authCredentialId) throws Exception {

        DataObject dataObject = new WritableDataObject();
        BaseCredential cred = getCustomCredential(credentialObject);
        Row baseCredRow;
        
        //If authCredentialId already exists then get the already build row, else create and return new row
        if (authCredentialId.longValue() != -1L) {
            baseCredRow = getBaseCredentialRow(authCredentialId);
        } else {
            baseCredRow = super.addAndGetBaseCredentialRow(dataObject, credentialObject);
        }

        Row basicCredRow = new Row("ADSBasicAuthCredentials");
        basicCredRow.set("AUTH_CREDENTIAL_ID", baseCredRow.get("AUTH_CREDENTIAL_ID"));
        basicCredRow.set("USERNAME", ((BasicCredentials) cred).getUserName());
        basicCredRow.set("PASSWORD", ((BasicCredentials) cred).getPassword());
        dataObject.addRow(basicCredRow);
        DBHandler.getPersistenceObject().add(dataObject);
        cred.setAuthCredentialId((Long) baseCredRow.get("AUTH_CREDENTIAL_ID"));
        return cred.getAuthCredentialId();
    }
	

	/**
	 * Appends the query result to the caller's DataObject rather than replacing it, then reads
	 * both rows from it. The id set on the result is the argument, not a column value.
	 */
	@Override
	public BaseCredential getCredential(Long credentialId, DataObject dataObject) throws Exception {
		
		SelectQuery selectQuery = getQuery();
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL));
        dataObject.append(DBHandler.getPersistenceObject().get(selectQuery));

        BasicCredentials credential = new BasicCredentials();
        credential.setAuthCredentialId(credentialId);

        Row baseCredRow = dataObject.getRow("ADSAuthCredentials");
        Row basicCredRow = dataObject.getRow("ADSBasicAuthCredentials");
        credential.setCredentialStatus((Long) baseCredRow.get("AUTH_CREDENTIAL_STATUS"));
        credential.setUserName((String) basicCredRow.get("USERNAME"));
        credential.setPassword((String) basicCredRow.get("PASSWORD"));
        credential.setCredentialType(credentialType);
        return credential;
	}
	
	/**
	 * Joins both tables on AUTH_CREDENTIAL_ID and selects all their columns; callers add the id
	 * criteria.
	 */
	@Override
    public SelectQuery getQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAuthCredentials"));
        selectQuery.addJoin(new Join("ADSAuthCredentials", "ADSBasicAuthCredentials", new String[]{"AUTH_CREDENTIAL_ID"},
                new String[]{"AUTH_CREDENTIAL_ID"}, 2));
        selectQuery.addSelectColumn(Column.getColumn("ADSAuthCredentials", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSBasicAuthCredentials", "*"));
        return selectQuery;
    }
	
    /**
     * Username/password credentials are never renewed by this handler.
     */
    @Override
    public boolean isCredentialRenewable(BaseCredential credential) {
        return false;
    }

    /**
     * The tableNames argument is ignored; the basic table is always passed before the base table.
     */
    @Override
    public boolean deleteCredential(Long credentialId, String... tableNames) {
        return super.deleteCredential(credentialId, "ADSBasicAuthCredentials", "ADSAuthCredentials");
    }

    /**
     * Returns an empty credential with no fields set.
     */
    @Override
    public BaseCredential getCredentialInstance() throws JSONException {
        return new BasicCredentials();
    }
}
