/*
 * Stores and maintains OAuth 2.0 credentials across three linked tables: a base credential row, an
 * OAuth2 row with tokens, expiries, username and password, and a client-details row with the
 * client id and secret, flagged custom or shared. Credentials are built from request JSON,
 * inserted, read back through the join in getQuery, and updated, with custom client rows created,
 * rewritten or deleted as the credential's client changes. Renewal, validation and revocation get
 * a request object from a consumer implementation looked up by name and send it through an
 * execution implementation from ObjectFactory. Any returned access token goes through updateToken,
 * which reads expiries from the token payload and, for stored credentials, saves rotation data and
 * the credential. The authorization-code flow has two steps: getAuthorizationInfo builds the
 * provider URL and stores a state row, and fetchAndGetCredentialObject later finds that state,
 * exchanges the code and creates or updates a credential.
 */
package com.calvodex.ads.fw.common.credentials.handler.types;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.api.jsonapi.JSONAPIUtil;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.CredentialConstants;
import com.calvodex.ads.fw.common.credentials.CredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;
import com.calvodex.ads.fw.common.credentials.interfaces.CredentialConsumerInterface;
import com.calvodex.ads.fw.common.credentials.interfaces.CredentialExecutionInterface;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.HttpUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.ads.fw.common.util.StringUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.client.utils.URIBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains methods and logic to add, modify, refresh, validate and remove
 * credentials
 */
public class Oath2CredentialHandler extends BaseCredentialHandler {

    private static final Logger                      LOGGER            = Logger.getLogger(Oath2CredentialHandler.class.getName());
    /**
     * Shared handler created by the first getInstance call; later calls return it whatever
     * credential type they pass.
     */
    private static Oath2CredentialHandler            instance          = null;
    /**
     * Default rotation FREQUENCY in milliseconds, 15 × 86,400,000 = 1,296,000,000.
     * updateRotationDetails uses it when module props give no FREQUENCY.
     */
    protected static Long                            DAYS_15           = 1296000000L;
    /**
     * Request key read as the client key when CLIENT_KEY is absent.
     */
    protected static String                          ACCESS_KEY        = "ACCESS_KEY";
    /**
     * Marker key that updateOauthClientDetails puts in the column map to pass back a custom client
     * id to delete. updateCredential removes it before the map is written as columns.
     */
    protected static String                          CLEAR_CUSTOM_CREDENTIAL = "CLEAR_CUSTOM_CREDENTIAL";
    /**
     * Provider error values that fetchAndGetCredentialObject turns into message keys before
     * storing them on the state row.
     */
    protected static String                          OAUTH_APP_BLOCKED = "OAUTH_APP_BLOCKED";
    protected static String                          ACCESS_DENIED     = "access_denied";
    
    public Oath2CredentialHandler(CredentialType credentialType) {
        super(credentialType);
    }

    /**
     * Synchronized, so concurrent first calls create one instance. The credentialType of the first
     * call is the one kept.
     */
    public static synchronized BaseCredentialHandler getInstance(CredentialType credentialType) {
        if (instance == null) {
            instance = new Oath2CredentialHandler(credentialType);
        }

        return instance;
    }

    /**
     * Builds an unsaved credential with no database ids. Missing string keys become empty strings
     * because optString defaults to "", except SUBTYPE, which stays null. CLIENT_KEY falls back to
     * ACCESS_KEY, and then to "" if neither is present. IS_TEMP defaults to false.
     */
    @Override
    public BaseCredential getCredential(JSONObject reqJsonObject) throws JSONException {

        Oauth2Credentials oauth2Credentials = new Oauth2Credentials();
        oauth2Credentials.setClientKey(reqJsonObject.optString("CLIENT_KEY", reqJsonObject.optString(ACCESS_KEY)));
        oauth2Credentials.setSecretKey(reqJsonObject.optString("SECRET_KEY"));
        oauth2Credentials.setAccessToken(reqJsonObject.optString("ACCESS_TOKEN"));
        oauth2Credentials.setUsername(reqJsonObject.optString("USERNAME"));
        oauth2Credentials.setSubType(reqJsonObject.optString("SUBTYPE", null));
        oauth2Credentials.setIsTempCred(reqJsonObject.optBoolean("IS_TEMP",Boolean.FALSE));
        oauth2Credentials.setPassword(reqJsonObject.optString("PASSWORD"));
        oauth2Credentials.setRefreshToken(reqJsonObject.optString("REFRESH_TOKEN"));

        return oauth2Credentials;

    }

    /**
     * Merges request values into an existing credential in memory only; nothing is written to the
     * database. A key that is absent or JSON null keeps the current value, because the current
     * value is passed as the optString default.
     */
    @Override
    public void updateCredential(BaseCredential credential, JSONObject credentialObject) {
        // The credential must be an Oauth2Credentials; any other type throws ClassCastException
        // here.
        Oauth2Credentials oauth2Credentials = (Oauth2Credentials) credential;

        oauth2Credentials.setClientKey(credentialObject.optString("CLIENT_KEY", oauth2Credentials.getClientKey()));
        oauth2Credentials.setSecretKey(credentialObject.optString("SECRET_KEY",oauth2Credentials.getSecretKey()));
        oauth2Credentials.setAccessToken(credentialObject.optString("ACCESS_TOKEN",oauth2Credentials.getAccessToken()));
        oauth2Credentials.setUsername(credentialObject.optString("USERNAME",oauth2Credentials.getUsername()));
        oauth2Credentials.setPassword(credentialObject.optString("PASSWORD",oauth2Credentials.getPassword()));
        oauth2Credentials.setRefreshToken(credentialObject.optString("REFRESH_TOKEN",oauth2Credentials.getRefreshToken()));

    }

    /**
     * Saves a changed credential's client link, tokens, expiries, username and password to its
     * OAuth2 row. The client details are settled first because they can give the credential a new
     * client id, and the deletion of an old custom client waits until the OAuth2 row no longer
     * points at it. The returned DataObject is read before any write, so it holds the values from
     * before the update.
     */
    @Override
    public DataObject updateCredential(BaseCredential cred) throws Exception {

        SelectQuery selectQuery = getQuery();
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), cred.getAuthCredentialId(), QueryConstants.EQUAL));
        DataObject dataObject = DBHandler.getPersistenceObject().get(selectQuery);
        Criteria criteria = new Criteria(Column.getColumn("ADSOAuth2AuthCredentials", "AUTH_CREDENTIAL_ID"), cred.getAuthCredentialId(), QueryConstants.EQUAL);

        Map<String, Object> details = new HashMap<>();
        // Must run before the OAUTH_CREDENTIAL_CLIENT_ID put below, since it may set a newly
        // inserted custom client id on the credential.
        updateOauthClientDetails(cred, details);
        Long updateClientId = null;
        // The marker is present only when the credential has moved from its custom client to a
        // non-custom one. Its id is kept aside and removed from the map so it is not written as a
        // column.
        if(details.containsKey(CLEAR_CUSTOM_CREDENTIAL)){
            updateClientId = (Long) details.get(CLEAR_CUSTOM_CREDENTIAL);
            details.remove(CLEAR_CUSTOM_CREDENTIAL);
        }
        details.put("OAUTH_CREDENTIAL_CLIENT_ID", ((Oauth2Credentials) cred).getOauthClientDetailsId());
        details.put("ACCESS_TOKEN", ((Oauth2Credentials) cred).getAccessToken());
        details.put("REFRESH_TOKEN", ((Oauth2Credentials) cred).getRefreshToken());
        details.put("ACCESS_TOKEN_EXPIRATION_TIME", ((Oauth2Credentials) cred).getAccessTokenExpirationTime());
        details.put("REFRESH_TOKEN_EXPIRATION_TIME", ((Oauth2Credentials) cred).getRefreshTokenExpirationTime());
        details.put("USERNAME", ((Oauth2Credentials) cred).getUsername());
        details.put("PASSWORD", ((Oauth2Credentials) cred).getPassword());
        // One update writes every collected column to the OAuth2 row of this credential id,
        // including the possibly changed client id.
        executeUpdateQuery("ADSOAuth2AuthCredentials", details, criteria);
        // The old custom client row is deleted only after the OAuth2 row has been pointed at the
        // new client.
        if(updateClientId != null) {
            clearCustomClientDetails(updateClientId);
        }
        return dataObject;
    }


    /**
     * Reconciles the custom client row with the credential's current client id. There are three
     * cases. If no custom client is linked in the database, a new custom row is inserted and its
     * id is set on the credential. If one is linked but the credential's id is not a custom
     * client, the old id is passed back for deletion. If both exist, the linked row's key and
     * secret are overwritten in place. Example: credential 42 is linked to custom client 7 and now
     * carries shared client 3; the marker gets 7, the caller writes 3 and then deletes 7.
     */
    private void updateOauthClientDetails(BaseCredential cred, Map<String, Object> details) throws Exception {
        Persistence persistence = DBHandler.getPersistence();
        Criteria oauthClientDetailsCriteria = new Criteria(Column.getColumn("ADSCredentialsOauthClientDetails", "OAUTH_CREDENTIAL_CLIENT_ID"), ((Oauth2Credentials) cred).getOauthClientDetailsId(), QueryConstants.EQUAL);
        oauthClientDetailsCriteria = oauthClientDetailsCriteria.and(new Criteria(Column.getColumn("ADSCredentialsOauthClientDetails", "IS_CUSTOM"), Boolean.TRUE, QueryConstants.EQUAL));
        // Custom client row matching the id the credential now carries. It is empty when that id
        // belongs to a non-custom client or is null.
        DataObject clientDO = persistence.get("ADSCredentialsOauthClientDetails", oauthClientDetailsCriteria);

        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAuthCredentials"));
        selectQuery.addJoin(new Join("ADSAuthCredentials", "ADSOAuth2AuthCredentials",
        new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"},
        1));
        selectQuery.addJoin(new Join("ADSOAuth2AuthCredentials", "ADSCredentialsOauthClientDetails",
        new String[]{"OAUTH_CREDENTIAL_CLIENT_ID"}, new String[]{"OAUTH_CREDENTIAL_CLIENT_ID"},
        1));

        Criteria credentialOauthClientDetailsCriteria = new Criteria(Column.getColumn("ADSCredentialsOauthClientDetails", "IS_CUSTOM"), Boolean.TRUE, QueryConstants.EQUAL);
        credentialOauthClientDetailsCriteria = credentialOauthClientDetailsCriteria.and(new Criteria(Column.getColumn("ADSOAuth2AuthCredentials", "AUTH_CREDENTIAL_ID"), cred.getAuthCredentialId(), QueryConstants.EQUAL));
        selectQuery.addSelectColumn(Column.getColumn("ADSCredentialsOauthClientDetails", "*"));
        selectQuery.setCriteria(credentialOauthClientDetailsCriteria);
        // Custom client row that the stored OAuth2 row of this credential currently links to,
        // found through the base → OAuth2 → client join.
        DataObject credentialDO = persistence.get(selectQuery);

        // No custom client is linked yet, so one is created from the credential's key and secret.
        if(credentialDO.isEmpty()){
            Row oauth2CredClientDetailsRow = new Row("ADSCredentialsOauthClientDetails");
            oauth2CredClientDetailsRow.set("CLIENT_ID", ((Oauth2Credentials) cred).getClientKey());
            oauth2CredClientDetailsRow.set("CLIENT_SECRET", ((Oauth2Credentials) cred).getSecretKey());
            oauth2CredClientDetailsRow.set("IS_CUSTOM", Boolean.TRUE);
            clientDO.addRow(oauth2CredClientDetailsRow);
            // After the add, the id is read back from the row itself on the next line and becomes
            // the credential's client id.
            persistence.add(clientDO);
            ((Oauth2Credentials) cred).setOauthClientDetailsId((Long) oauth2CredClientDetailsRow.get("OAUTH_CREDENTIAL_CLIENT_ID"));
        }else{
            Long customClientId = (Long) credentialDO.getRow("ADSCredentialsOauthClientDetails").get("OAUTH_CREDENTIAL_CLIENT_ID");
            // The credential now points away from a custom client, so the linked custom row is
            // orphaned and is passed back to the caller for deletion.
            if(clientDO.isEmpty()){
                details.put(CLEAR_CUSTOM_CREDENTIAL, customClientId);
            }else{
                // The credential still uses a custom client, so the linked row keeps its id and
                // only its key and secret are replaced.
                Map<String, Object> oauthClientDetails = new HashMap<>();
                oauthClientDetailsCriteria = new Criteria(Column.getColumn("ADSCredentialsOauthClientDetails", "OAUTH_CREDENTIAL_CLIENT_ID"), customClientId, QueryConstants.EQUAL);
                oauthClientDetailsCriteria = oauthClientDetailsCriteria.and(new Criteria(Column.getColumn("ADSCredentialsOauthClientDetails", "IS_CUSTOM"), Boolean.TRUE, QueryConstants.EQUAL));
                oauthClientDetails.put("CLIENT_ID", ((Oauth2Credentials) cred).getClientKey());
                oauthClientDetails.put("CLIENT_SECRET", ((Oauth2Credentials) cred).getSecretKey());
                executeUpdateQuery("ADSCredentialsOauthClientDetails", oauthClientDetails, oauthClientDetailsCriteria);
            }
        }
    }

    /**
     * Deletes the client-details row with this id, matched on id alone. Both callers pass only ids
     * found with IS_CUSTOM true, so shared client rows are not removed.
     */
    private void clearCustomClientDetails(Long oauthClientDetailsId) throws Exception {
        DBHandler.getPersistence().delete(new Criteria(Column.getColumn("ADSCredentialsOauthClientDetails", "OAUTH_CREDENTIAL_CLIENT_ID"), oauthClientDetailsId, QueryConstants.EQUAL));
    }

    /**
     * Adds the base row (through the parent), the OAuth2 row and, when needed, a new custom client
     * row to the given DataObject. The database is written only when persist is true; otherwise
     * the caller commits the DataObject, and the credential gets no id here.
     */
    @Override
    public DataObject createNewCredentialEntry(BaseCredential cred, DataObject dataObject, boolean persist) throws Exception {

        Row baseCredRow = super.addAndGetBaseCredentialRow(cred, dataObject);
        Row oauth2CredRow = new Row("ADSOAuth2AuthCredentials");
        // With no client id on the credential, a custom client row is created. The OAuth2 row
        // copies that row's id value before either row is saved, which links the two rows inside
        // this DataObject.
        if(((Oauth2Credentials) cred).getOauthClientDetailsId() == null) {
            Row oauth2CredClientDetailsRow = new Row("ADSCredentialsOauthClientDetails");
            oauth2CredClientDetailsRow.set("CLIENT_ID", ((Oauth2Credentials) cred).getClientKey());
            oauth2CredClientDetailsRow.set("CLIENT_SECRET", ((Oauth2Credentials) cred).getSecretKey());
            oauth2CredClientDetailsRow.set("IS_CUSTOM", Boolean.TRUE);
            oauth2CredRow.set("OAUTH_CREDENTIAL_CLIENT_ID", oauth2CredClientDetailsRow.get("OAUTH_CREDENTIAL_CLIENT_ID"));
            dataObject.addRow(oauth2CredClientDetailsRow);
        }else{
            oauth2CredRow.set("OAUTH_CREDENTIAL_CLIENT_ID", ((Oauth2Credentials) cred).getOauthClientDetailsId());
        }
        oauth2CredRow.set("ACCESS_TOKEN", ((Oauth2Credentials) cred).getAccessToken());
        oauth2CredRow.set("REFRESH_TOKEN", ((Oauth2Credentials) cred).getRefreshToken());
        oauth2CredRow.set("REFRESH_TOKEN_EXPIRATION_TIME", ((Oauth2Credentials) cred).getRefreshTokenExpirationTime());
        oauth2CredRow.set("ACCESS_TOKEN_EXPIRATION_TIME", ((Oauth2Credentials) cred).getAccessTokenExpirationTime());
        oauth2CredRow.set("USERNAME", ((Oauth2Credentials) cred).getUsername());
        oauth2CredRow.set("PASSWORD", ((Oauth2Credentials) cred).getPassword());
        // The OAuth2 row is linked to the base row the same way, by copying its id value before
        // the add.
        oauth2CredRow.set("AUTH_CREDENTIAL_ID", baseCredRow.get("AUTH_CREDENTIAL_ID"));
        dataObject.addRow(oauth2CredRow);
        if (persist) {
            dataObject = DBHandler.getPersistenceObject().add(dataObject);
            // The saved base id is read back from the returned DataObject and set on the
            // credential, so callers can reload it.
            cred.setAuthCredentialId((Long) dataObject.getFirstRow("ADSAuthCredentials").get("AUTH_CREDENTIAL_ID"));
        }

        return dataObject;
    }

    @Override
    public Long createNewCredentialEntry(JSONObject credentialObject, Long authCredentialId) throws Exception {

        // An authCredentialId of -1 makes createNewCredential insert a new base row; any other id
        // reuses that base row.
        return createNewCredential(credentialObject, authCredentialId);

    }

    /**
     * Adds Oauth 2.0 credential into Database
     * @param credentialObject              Contains parameters required to create ADSOAuth2AuthCredentials table entry and ADSCredentialsOauthClientDetails entry
     * @param authCredentialId              Contains Created ADSAuthCredentials entry ID
     * @return                              Returns ADSAuthCredentials table entry ID
     * @throws Exception
     */
    private Long createNewCredential(JSONObject credentialObject, Long authCredentialId) throws Exception {

        // All new rows go into this one DataObject and are added together in a single call at the
        // end.
        DataObject dataObject = new WritableDataObject();
        Row baseCredRow;
        // -1 is the create-new sentinel. Reusing an existing base row lets a credential switch to
        // OAuth2 while keeping its id. The value must not be null, since it is unboxed for this
        // comparison.
        if(authCredentialId != -1) {
            baseCredRow = getBaseCredentialRow(authCredentialId);
        }else {
            baseCredRow = super.addAndGetBaseCredentialRow(dataObject, credentialObject);
        }
        Row oauth2CredRow = new Row("ADSOAuth2AuthCredentials");
        // Without OAUTH_CREDENTIAL_CLIENT_ID, a client row is created and linked by its pre-insert
        // id value. CLIENT_KEY and SECRET_KEY are read with get, which throws JSONException if
        // either is missing. IS_CUSTOM defaults to true.
        if(!credentialObject.has("OAUTH_CREDENTIAL_CLIENT_ID")) {
            Row oauth2CredClientDetailsRow = new Row("ADSCredentialsOauthClientDetails");
            oauth2CredRow.set("OAUTH_CREDENTIAL_CLIENT_ID", oauth2CredClientDetailsRow.get("OAUTH_CREDENTIAL_CLIENT_ID"));
            oauth2CredClientDetailsRow.set("CLIENT_ID", credentialObject.get("CLIENT_KEY"));
            oauth2CredClientDetailsRow.set("CLIENT_SECRET", credentialObject.get("SECRET_KEY"));
            oauth2CredClientDetailsRow.set("IS_CUSTOM", credentialObject.optBoolean("IS_CUSTOM", Boolean.TRUE));
            dataObject.addRow(oauth2CredClientDetailsRow);
        }else{
            oauth2CredRow.set("OAUTH_CREDENTIAL_CLIENT_ID", credentialObject.get("OAUTH_CREDENTIAL_CLIENT_ID"));
        }
        // opt returns null for missing keys, so those columns are left unset; a grant without a
        // refresh token, for example, stores none.
        oauth2CredRow.set("ACCESS_TOKEN", credentialObject.opt("ACCESS_TOKEN"));
        oauth2CredRow.set("REFRESH_TOKEN", credentialObject.opt("REFRESH_TOKEN"));
        oauth2CredRow.set("ACCESS_TOKEN_EXPIRATION_TIME", credentialObject.opt("ACCESS_TOKEN_EXPIRATION_TIME"));
        oauth2CredRow.set("REFRESH_TOKEN_EXPIRATION_TIME", credentialObject.opt("REFRESH_TOKEN_EXPIRATION_TIME"));
        oauth2CredRow.set("USERNAME", credentialObject.opt("USERNAME"));
        oauth2CredRow.set("PASSWORD", credentialObject.opt("PASSWORD"));
        oauth2CredRow.set("AUTH_CREDENTIAL_ID", baseCredRow.get("AUTH_CREDENTIAL_ID"));
        dataObject.addRow(oauth2CredRow);
        // The returned DataObject is not used; the base id is read back from baseCredRow below,
        // which relies on the add filling in the generated id.
        DBHandler.getPersistenceObject().add(dataObject);

        return (Long) baseCredRow.get("AUTH_CREDENTIAL_ID");

    }

    /**
     * Appends the three joined rows for credentialId to the caller's DataObject and builds the
     * credential from them. getRow takes the first row of each table, so the DataObject passed in
     * should not already hold rows of these tables for another credential.
     */
    @Override
    public BaseCredential getCredential(Long credentialId, DataObject dataObject) throws Exception {

        SelectQuery selectQuery = getQuery();
        selectQuery.setCriteria(new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL));
        dataObject.append(DBHandler.getPersistenceObject().get(selectQuery));
        Row baseCredRow = dataObject.getRow("ADSAuthCredentials");
        Row oauth2CredRow = dataObject.getRow("ADSOAuth2AuthCredentials");
        Oauth2Credentials oauth2Credentials = new Oauth2Credentials();
        oauth2Credentials.setAuthCredentialId((Long) oauth2CredRow.get("AUTH_CREDENTIAL_ID"));
        oauth2Credentials.setCredentialStatus((Long) baseCredRow.get("AUTH_CREDENTIAL_STATUS"));
        oauth2Credentials.setOauthClientDetailsId((Long) oauth2CredRow.get("OAUTH_CREDENTIAL_CLIENT_ID"));
        oauth2Credentials.setAccessToken((String) oauth2CredRow.get("ACCESS_TOKEN"));
        oauth2Credentials.setRefreshToken((String) oauth2CredRow.get("REFRESH_TOKEN"));
        oauth2Credentials.setAccessTokenExpirationTime((Long) oauth2CredRow.get("ACCESS_TOKEN_EXPIRATION_TIME"));
        oauth2Credentials.setRefreshTokenExpirationTime((Long) oauth2CredRow.get("REFRESH_TOKEN_EXPIRATION_TIME"));
        oauth2Credentials.setUsername((String) oauth2CredRow.get("USERNAME"));
        oauth2Credentials.setPassword((String) oauth2CredRow.get("PASSWORD"));
        Row oauth2CredClientDetailsRow = dataObject.getRow("ADSCredentialsOauthClientDetails");
        oauth2Credentials.setClientKey((String) oauth2CredClientDetailsRow.get("CLIENT_ID"));
        oauth2Credentials.setSecretKey((String) oauth2CredClientDetailsRow.get("CLIENT_SECRET"));
        oauth2Credentials.setIsCustomCredential((Boolean) oauth2CredClientDetailsRow.get("IS_CUSTOM"));
        oauth2Credentials.setCredentialType(credentialType);

        // A grant type is derived when the stored data implies one. isRenewable is false only for
        // an access-token expiry of -1, which updateToken sets for tokens that never expire.
        // Example: no refresh token, no username and expiry 5000 gives client credentials;
        // username "svc" and expiry 5000 gives password grant; an expiry of -1 leaves the subtype
        // null.
        boolean isRenewable = oauth2Credentials.getAccessTokenExpirationTime() == null || oauth2Credentials.getAccessTokenExpirationTime() != -1;
        if (oauth2Credentials.getRefreshToken() == null && oauth2Credentials.getUsername() == null && isRenewable) {
            oauth2Credentials.setSubType(CredentialConstants.ADSOAuthType.CLIENT_CREDENTIALS.getOauthTypeName());
        } else if (oauth2Credentials.getUsername() != null && (oauth2Credentials.getAccessTokenExpirationTime() != null && oauth2Credentials.getAccessTokenExpirationTime() != -1) && isRenewable) {
            oauth2Credentials.setSubType(CredentialConstants.ADSOAuthType.PASSWORD_GRANT.getOauthTypeName());
        }

        return oauth2Credentials;

    }

    /**
     * Loads the credential by id through the parent's getCredential and replaces any derived
     * subtype with the one given.
     */
    @Override
    public BaseCredential getCredential(Long credentialId, String subType) throws Exception {

        BaseCredential credential = getCredential(credentialId);
        credential.setSubType(subType);

        return credential;
    }

    /**
     * Joins base → OAuth2 → client details and selects all columns of each. Callers add the
     * criteria, always on the credential id in this class.
     */
    @Override
    public SelectQuery getQuery() {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAuthCredentials"));
        selectQuery.addJoin(new Join("ADSAuthCredentials", "ADSOAuth2AuthCredentials",
            new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"},
            1));
        selectQuery.addJoin(new Join("ADSOAuth2AuthCredentials", "ADSCredentialsOauthClientDetails",
            new String[]{"OAUTH_CREDENTIAL_CLIENT_ID"}, new String[]{"OAUTH_CREDENTIAL_CLIENT_ID"},
            1));

        selectQuery.addSelectColumn(Column.getColumn("ADSAuthCredentials", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSOAuth2AuthCredentials", "*"));
        selectQuery.addSelectColumn(Column.getColumn("ADSCredentialsOauthClientDetails", "*"));

        return selectQuery;
    }

    /**
     * Finds the custom client linked to the credential before deleting, because that link is gone
     * once the OAuth2 row is removed. Shared client rows are kept. Any exception is logged and
     * reported as false.
     */
    @Override
    public boolean deleteCredential(Long credentialId, String... tableNames) {

        SelectQuery oauthCredentialQuery = new SelectQueryImpl(Table.getTable("ADSAuthCredentials"));
        oauthCredentialQuery.addJoin(new Join("ADSAuthCredentials", "ADSOAuth2AuthCredentials",
        new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"},
        1));
        oauthCredentialQuery.addJoin(new Join("ADSOAuth2AuthCredentials", "ADSCredentialsOauthClientDetails",
        new String[]{"OAUTH_CREDENTIAL_CLIENT_ID"}, new String[]{"OAUTH_CREDENTIAL_CLIENT_ID"},
        1));
        oauthCredentialQuery.addSelectColumn(Column.getColumn("ADSCredentialsOauthClientDetails","*"));
        Criteria oauthClientDetailsCriteria = new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL);
        oauthClientDetailsCriteria = oauthClientDetailsCriteria.and(new Criteria(Column.getColumn("ADSCredentialsOauthClientDetails", "IS_CUSTOM"), Boolean.TRUE, QueryConstants.EQUAL));
        oauthCredentialQuery.setCriteria(oauthClientDetailsCriteria);
        try {
            Row oauthClientRow = DBHandler.getPersistence().get(oauthCredentialQuery).getRow("ADSCredentialsOauthClientDetails");
            // -1 means no custom client is linked, so there is nothing extra to delete.
            Long oauthClientId = oauthClientRow != null ? (Long)oauthClientRow.get("OAUTH_CREDENTIAL_CLIENT_ID") : -1L;
            // The parent removes the OAuth2 row and then the base row, in the order of the names
            // given.
            super.deleteCredential(credentialId,"ADSOAuth2AuthCredentials", "ADSAuthCredentials");
            if(oauthClientId != -1){
                clearCustomClientDetails(oauthClientId);
            }
            return true;
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Exception Occurred while deleting oauth2credentials for :: "+credentialId+" :: "+e.getMessage(), e);
        }

        return false;
    }

    /**
     *
     * @param credentialId      ID of Credential to be revoked
     * @param consumerName      Name of the module that uses credential
     * @param moduleProps       Properties passed to the consumer and the execution implementation
     * @return                  Returns True when the credential is revoked successfully else False
     * @throws Exception
     */
    @Override
    public boolean revokeCredential(Long credentialId, String consumerName, JSONObject moduleProps) throws Exception {
        // Reloads the credential from the database, so the revoke uses the stored tokens rather
        // than any in-memory copy.
        try {
            Oauth2Credentials oauth2Credential = (Oauth2Credentials) getCredential(credentialId);
            CredentialConsumerInterface moduleCredentialImpl = CredentialHandler.getConsumerImpl(consumerName);
            // The consumer builds a provider-specific revoke request object; the execution
            // implementation sends it and returns the HTTP result.
            Object authObject = moduleCredentialImpl.getTokenRevokeDetails(moduleProps, oauth2Credential);
            CredentialExecutionInterface credentialExecutionInterface = (CredentialExecutionInterface) ObjectFactory.getInstance().getImpl("CREDENTIAL_EXECUTION_IMPL");
            HttpUtil.HttpResult httpResult = credentialExecutionInterface.revokeOAuthToken(authObject, oauth2Credential, moduleProps);
            // On an unsuccessful HTTP result the status is left unchanged; only a successful
            // revoke marks the credential INACTIVE.
            if(!httpResult.isSuccess()){
                return false;
            }
            JSONObject updateObject = new JSONObject();
            updateObject.put("AUTH_CREDENTIAL_STATUS", CredentialConstants.CREDENTIAL_STATUS.INACTIVE.getStatusType());
            CredentialHandler.updateAuthCredentialBaseTable(oauth2Credential.getAuthCredentialId(), updateObject);
            return true;
        }catch (Exception e){
            // any failure is reported as an unsuccessful revoke
        }
        return false;
    }


    /**
     * Gets a new access token through the consumer and the execution implementation. Success
     * depends only on an access_token in the response, and the credential status is set ACTIVE or
     * INACTIVE to match. Any exception marks the credential INACTIVE and is rethrown.
     */
    @Override
    public boolean renewCredential(BaseCredential credential, String consumerName, JSONObject additionalProps) throws Exception{
        
        Oauth2Credentials oauth2Credential = (Oauth2Credentials) credential;
        boolean isValid = false;

        try{
            // A stored credential cannot renew when its refresh-token expiry is unset or past, it
            // has no refresh token and no subtype. Example: expiry null, refresh token null and
            // subtype null fails here, while a client-credentials subtype passes. isTokenExpired
            // treats a null expiry as expired.
            if(!oauth2Credential.isTempCred() && isTokenExpired(oauth2Credential.getRefreshTokenExpirationTime(),0L) && oauth2Credential.getRefreshToken() == null && oauth2Credential.getSubType() == null){
                JSONObject updateObject = new JSONObject();
                updateObject.put("AUTH_CREDENTIAL_STATUS", CredentialConstants.CREDENTIAL_STATUS.INACTIVE.getStatusType());
                CredentialHandler.updateAuthCredentialBaseTable(oauth2Credential.getAuthCredentialId(), updateObject);
                // This exception is caught below, which sets INACTIVE again, logs it and rethrows
                // it.
                throw new Exception("INVALID_OR_EXPIRED_REFRESH_TOKEN");
            }

            CredentialConsumerInterface moduleCredentialImpl = CredentialHandler.getConsumerImpl(consumerName);
            JSONObject moduleProps = moduleCredentialImpl.getConsumerDetailsForCredential(credential);
            // The consumer may return no properties; in that case the merge is skipped and null is
            // passed on as moduleProps.
            if(moduleProps != null) {
                JSONUtil.mergeJSON(additionalProps, moduleProps, false);
            }
            Object authObject = moduleCredentialImpl.renewOAuthAccessToken(moduleProps, oauth2Credential);
            CredentialExecutionInterface credentialExecutionInterface = (CredentialExecutionInterface) ObjectFactory.getInstance().getImpl("CREDENTIAL_EXECUTION_IMPL");
            JSONObject tokenObject = credentialExecutionInterface.executeRenewOauthToken(authObject, oauth2Credential, moduleProps);
            // Without an access_token key the renewal counts as failed, even if the HTTP call
            // itself succeeded.
            if(tokenObject.has("access_token")) {
                updateToken(tokenObject, oauth2Credential, moduleProps);
                isValid = true;
            }

            CredentialHandler.updateCredentialStatus(credential, isValid ? CredentialConstants.CREDENTIAL_STATUS.ACTIVE : CredentialConstants.CREDENTIAL_STATUS.INACTIVE);

            return isValid;
        }catch( Exception e){
            LOGGER.log(Level.SEVERE, "Exception Occurred while renewing credential :: "+e.getMessage(), e);
            CredentialHandler.updateCredentialStatus(credential, CredentialConstants.CREDENTIAL_STATUS.INACTIVE);
            throw e;
        }
    }

    /**
     * Renews with an empty additional-properties object.
     */
    @Override
    public boolean renewCredential(BaseCredential credential, String consumerName) throws Exception {

        return renewCredential(credential, consumerName, new JSONObject());
    }

    /**
     * Checks the credential with a provider call and sets the status ACTIVE or INACTIVE from the
     * HTTP result. A credential that cannot renew returns false with no status change. Any
     * exception marks it INACTIVE and is rethrown.
     */
    @Override
    public boolean validateCredential(BaseCredential oauth2Credential, JSONObject additionalProps, String consumerName) throws Exception{
        
        try {
            // Same cannot-renew test as in renewCredential, but here it returns false instead of
            // throwing.
            if(!oauth2Credential.isTempCred() && isTokenExpired(((Oauth2Credentials)oauth2Credential).getRefreshTokenExpirationTime(), 0L) && ((Oauth2Credentials)oauth2Credential).getRefreshToken() == null && oauth2Credential.getSubType() == null){
                return false;
            }
            if(((Oauth2Credentials)oauth2Credential).getAccessToken() == null) {
                // A credential without an access token is renewed first. The renew result is
                // ignored, and a renew exception reaches the catch below.
                renewCredential(oauth2Credential, consumerName);
            }
            CredentialConsumerInterface moduleCredentialImpl = CredentialHandler.getConsumerImpl(consumerName);
            JSONObject moduleProps = moduleCredentialImpl.getConsumerDetailsForCredential(oauth2Credential);
            if (moduleProps != null) {
                JSONUtil.mergeJSON(additionalProps, moduleProps, false);
            }

            Object credentialValidationObject = moduleCredentialImpl.validateOauthCredentialDetails(moduleProps, (Oauth2Credentials)oauth2Credential);
            CredentialExecutionInterface credentialExecutionInterface = (CredentialExecutionInterface) ObjectFactory.getInstance().getImpl("CREDENTIAL_EXECUTION_IMPL");
            HttpUtil.HttpResult httpResult = credentialExecutionInterface.validateOAuth2Credentials(credentialValidationObject, (Oauth2Credentials) oauth2Credential, moduleProps);

            if (httpResult.isSuccess()) {
                JSONObject jsonContent = httpResult.getContentAsJSONObject();
                // Some validation calls return a fresh token; it is stored only when an
                // access_token is present.
                if (jsonContent.has("access_token")) {
                    updateToken(jsonContent, (Oauth2Credentials) oauth2Credential, moduleProps);
                }

            }

            CredentialHandler.updateCredentialStatus(oauth2Credential, httpResult.isSuccess() ? CredentialConstants.CREDENTIAL_STATUS.ACTIVE : CredentialConstants.CREDENTIAL_STATUS.INACTIVE);

            return httpResult.isSuccess();
        }catch(Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred while validating credential :: "+e.getMessage(), e);
            CredentialHandler.updateCredentialStatus(oauth2Credential, CredentialConstants.CREDENTIAL_STATUS.INACTIVE);
            throw e;
        }
    }

    /**
     * Starts an authorization for a stored client. The request constructor loads the client id and
     * scopes by OAUTH_CREDENTIAL_CLIENT_ID, which authDetails must contain because getLong throws
     * otherwise. Returns STATE_ID and AUTHORIZATION_URL.
     */
    public JSONObject getAuthorizationInfo(JSONObject authDetails,String[] paramsArray,String consumerName, JSONObject additionalParams) throws Exception {
        OAuthAuthorizationRequest authorizationRequest = new OAuthAuthorizationRequest(authDetails.getLong("OAUTH_CREDENTIAL_CLIENT_ID"));
        return getAuthorizationInfo(authorizationRequest, authDetails, paramsArray, consumerName, additionalParams);
    }

    /**
     * Starts an authorization for a client with no stored row, using CLIENT_KEY from
     * additionalParams and the given scopes. The state row then has a null client id, so on
     * callback setClientDetails reads CLIENT_KEY and SECRET_KEY from the stored AUTH_DETAILS
     * instead.
     */
    public JSONObject getAuthorizationInfo(JSONObject authDetails,String[] paramsArray,String consumerName, JSONArray scopesArray, JSONObject additionalParams) throws Exception {
        OAuthAuthorizationRequest authorizationRequest = new OAuthAuthorizationRequest(additionalParams.getString("CLIENT_KEY"),scopesArray);
        return getAuthorizationInfo(authorizationRequest, authDetails, paramsArray, consumerName, additionalParams);
    }

    public static Boolean deleteOAuthState( Long stateId ) throws Exception{

       // Deletes the state row with this STATE_ID; the result comes straight from
       // DBUtil.deleteRow.
       return DBUtil.deleteRow("ADSCredentialsOauthClientState", new Criteria(Column.getColumn("ADSCredentialsOauthClientState","STATE_ID"),stateId,QueryConstants.EQUAL));
    }

    /**
     * Overwrites the stored AUTH_DETAILS of a state row with oauthProps, which is often an errors
     * object, and sets IS_AUTHORIZED. Any exception is logged and turned into false.
     */
    public static Boolean updateOAuthState( JSONObject oauthProps,String state, Boolean isAuthorized ){

        try{
            DataObject stateDO = getStateDO(state);
            Row stateRow = stateDO.getRow("ADSCredentialsOauthClientState");
            stateRow.set("AUTH_DETAILS",oauthProps.toString());
            stateRow.set("IS_AUTHORIZED",isAuthorized);
            stateDO.updateRow(stateRow);
            DBHandler.getPersistenceObject().update(stateDO);
            return true;
        }catch(Exception e){
            LOGGER.log(Level.SEVERE, "Error Occurred while updating state row :: "+e.getMessage(), e);
            return false;
        }

    }

    /**
     * Configures the request and calls build, which needs authorizationUrl and additionalParams
     * already set. additionalParams gains consumerName here and REDIRECT_URI in build, and the
     * whole object is stored as the state row's AUTH_DETAILS.
     */
    private JSONObject getAuthorizationInfo(OAuthAuthorizationRequest authorizationRequest,JSONObject authDetails,String[] paramsArray,String consumerName, JSONObject additionalParams) throws Exception{
        
        authorizationRequest.setAuthorizationUrl(authDetails.getString("AUTHORIZATION_URL"));
        authorizationRequest.setRedirectUrl(authDetails.getString("REDIRECT_URI"));
        additionalParams.put("consumerName",consumerName);
        authorizationRequest.setAdditionalParams(additionalParams);
        // Extra parameters are optional; when present they must be name/value pairs, as read by
        // addQueryParams.
        if( paramsArray != null ) {
            authorizationRequest.setParamsArray(paramsArray);
        }
        JSONObject authorizationInfo = new JSONObject();
        authorizationRequest.build();
        authorizationInfo.put("STATE_ID",authorizationRequest.getStateId());
        authorizationInfo.put("AUTHORIZATION_URL",authorizationRequest.getRequestUrl());

        return authorizationInfo;
    }

    /**
     * Handles the provider callback in one of three branches. A code with a state exchanges the
     * code for tokens; an access_token in the request takes that token directly; anything else
     * records the provider error on the state row. Every failure path returns null, after writing
     * errors to the state row in most cases.
     */
    public BaseCredential fetchAndGetCredentialObject(JSONObject request, String consumerName) throws Exception {

        String state = request.optString("state");
        String code = request.optString("code", null);
        String error = request.optString("error", null);
        JSONArray errorsArray = new JSONArray();
        JSONObject response = new JSONObject();
        // Authorization-code branch. Both code and state must be non-empty.
        if (!StringUtil.isNullOrEmpty(code) && !StringUtil.isNullOrEmpty(state)) {
            DataObject stateDO = getStateDO(state);
            // A state with no stored row skips the whole branch, and null is returned with no
            // error recorded.
            Row stateRow = stateDO.getFirstRow("ADSCredentialsOauthClientState");
            JSONObject authCodeProps = new JSONObject();
            JSONObject additionalProps = new JSONObject();
            authCodeProps.put("CODE", code);
            authCodeProps.put("STATE", state);
            if (stateRow != null) {
                // AUTH_DETAILS holds the JSON written by build. After a successful exchange it is
                // replaced by "AUTHORIZED", which does not parse as JSON, so a second callback
                // with the same state throws here.
                if(!StringUtil.isNullOrEmpty((String) stateRow.get("AUTH_DETAILS"))) {
                    additionalProps = new JSONObject(stateRow.get("AUTH_DETAILS").toString());
                    authCodeProps.put("AUTH_DETAILS", additionalProps);
                }
                // Fills in REDIRECT_URI, CLIENT_KEY and SECRET_KEY, plus
                // OAUTH_CREDENTIAL_CLIENT_ID for a stored client. This needs AUTH_DETAILS to have
                // been present.
                setClientDetails(authCodeProps, (Long) stateRow.get("OAUTH_CREDENTIAL_CLIENT_ID"));
                CredentialExecutionInterface credentialExecutionInterface = (CredentialExecutionInterface) ObjectFactory.getInstance().getImpl("CREDENTIAL_EXECUTION_IMPL");
                JSONObject tokenObject = credentialExecutionInterface.fetchTokenUsingAuthCode(authCodeProps);
                if (tokenObject != null && !tokenObject.has("error")) {

                    // The credential is marked temporary so this updateToken call only sets tokens
                    // and expiries in memory and writes nothing to the database.
                    BaseCredential tempCredential = getCustomCredential(authCodeProps);
                    tempCredential.setIsTempCred(Boolean.TRUE);
                    updateToken(tokenObject, (Oauth2Credentials) tempCredential, new JSONObject());
                    // When persisting, which is the default, the new tokens are first checked
                    // against the consumer. A false result or an exception stores
                    // invalid_permissions on the state row and returns null.
                    if(additionalProps.optBoolean("IS_PERSIST", Boolean.TRUE)){
                        try {
                            if(!CredentialHandler.validate(tempCredential, additionalProps, consumerName)) {
                                updateOauthError("ads.credential.oauth.common.invalid_permissions", state);
                                return null;
                            }
                        } catch (Exception e) {
                            updateOauthError("ads.credential.oauth.common.invalid_permissions", state);
                            return null;
                        }
                    }
                    // authCodeProps now holds every key createNewCredential reads. optString
                    // stores an empty string when the provider sent no refresh token, and the
                    // expiries come from the tokens decoded just above.
                    authCodeProps.put("SUBTYPE", request.optString("SUBTYPE", null));
                    authCodeProps.put("REFRESH_TOKEN", tokenObject.optString("refresh_token"));
                    authCodeProps.put("REFRESH_TOKEN_EXPIRATION_TIME", ((Oauth2Credentials)tempCredential).getRefreshTokenExpirationTime());
                    authCodeProps.put("ACCESS_TOKEN", tokenObject.getString("access_token"));
                    authCodeProps.put("ACCESS_TOKEN_EXPIRATION_TIME", ((Oauth2Credentials)tempCredential).getAccessTokenExpirationTime());
                    authCodeProps.put("AUTH_CREDENTIAL_STATUS", CredentialConstants.CREDENTIAL_STATUS.ACTIVE.getStatusType());
                    // get throws JSONException if the stored details have no AUTH_CREDENTIAL_NAME.
                    authCodeProps.put("AUTH_CREDENTIAL_NAME", additionalProps.get("AUTH_CREDENTIAL_NAME"));
                    authCodeProps.put("IS_VISIBLE", additionalProps.optBoolean("IS_VISIBLE", Boolean.FALSE));
                    authCodeProps.put("IS_CREDENTIAL_ROTATABLE", additionalProps.optBoolean("IS_CREDENTIAL_ROTATABLE", Boolean.FALSE));
                    // The state is marked authorized only in memory. Each branch below saves it,
                    // except the non-persisting return of the temporary credential.
                    stateRow.set("IS_AUTHORIZED", true);
                    stateRow.set("AUTH_DETAILS", "AUTHORIZED");
                    // Reauthorization of an existing credential whose id was stored with the
                    // state.
                    if(additionalProps.has("AUTH_CREDENTIAL_ID")){
                        stateDO.updateRow(stateRow);
                        if(additionalProps.optBoolean("IS_TYPE_CHANGE", Boolean.FALSE)){
                            // The old credential is loaded before createNewCredential attaches
                            // OAuth2 rows to its base row, so its previous type's config rows can
                            // then be cleared.
                            BaseCredential credential = CredentialHandler.getCredential(additionalProps.getLong("AUTH_CREDENTIAL_ID"));
                            createNewCredential(authCodeProps, additionalProps.getLong("AUTH_CREDENTIAL_ID"));
                            CredentialHandler.clearCredentialEntry(credential, credential.getCredentialType().getConfigTableName(),"OAUTH2");
                            DBHandler.getPersistenceObject().update(stateDO);
                            return CredentialHandler.getCredential(additionalProps.getLong("AUTH_CREDENTIAL_ID"));
                        }else {
                            // Same-type reauthorization: the stored credential is reloaded, takes
                            // the callback's client if one was given, and stores the new tokens
                            // through updateToken, which also updates rotation data.
                            Oauth2Credentials oauth2Credentials = (Oauth2Credentials) getCredential(additionalProps.getLong("AUTH_CREDENTIAL_ID"));
                            oauth2Credentials.setOauthClientDetailsId(authCodeProps.optLong("OAUTH_CREDENTIAL_CLIENT_ID", oauth2Credentials.getOauthClientDetailsId()));
                            oauth2Credentials.setClientKey(authCodeProps.optString("CLIENT_KEY", oauth2Credentials.getClientKey()));
                            oauth2Credentials.setSecretKey(authCodeProps.optString("SECRET_KEY", oauth2Credentials.getSecretKey()));
                            tempCredential.setIsTempCred(Boolean.FALSE);
                            updateToken(tokenObject, oauth2Credentials, new JSONObject());
                            // The stored details are passed whole to update the base table; which
                            // keys apply is decided by updateAuthCredentialBaseTable.
                            CredentialHandler.updateAuthCredentialBaseTable(oauth2Credentials.getAuthCredentialId(), additionalProps);
                            CredentialHandler.updateCredentialStatus(oauth2Credentials, CredentialConstants.CREDENTIAL_STATUS.ACTIVE);
                            DBHandler.getPersistenceObject().update(stateDO);
                            return oauth2Credentials;
                        }
                    }else{
                        // New credential. AUTH_CREDENTIAL_ID is absent in this branch, so the
                        // optLong below always gives -1 and a new base row is created.
                        stateDO.updateRow(stateRow);
                        if(additionalProps.optBoolean("IS_PERSIST", Boolean.TRUE)) {
                            DBHandler.getPersistenceObject().update(stateDO);
                            credentialExecutionInterface.addCredentialRotationJob();
                            Long credentialId = createNewCredential(authCodeProps, additionalProps.optLong("AUTH_CREDENTIAL_ID", -1L));
                            return getCredential(credentialId);
                        }else {
                            // Not persisted: the temporary credential is returned and the state
                            // row is left unchanged in the database.
                            return tempCredential;
                        }
                    }
                }else{
                     // Uses the provider's error value when the token response has one; otherwise
                     // a generic invalid_configuration error object.
                     errorsArray.put(tokenObject != null && tokenObject.has("error") ? tokenObject.get("error") : JSONAPIUtil.getErrorObject("ads.credential.oauth.common.invalid_configuration"));
                     response.put("errors", errorsArray);
                     updateOAuthState(response,state,Boolean.FALSE);
                }
            }
        }else if (request.has("access_token")) {
            // Token-in-request branch. The state row must exist and hold JSON AUTH_DETAILS.
            // IS_PERSIST is read from the request here, not from the stored details.
            DataObject stateDO = getStateDO(state);
            Row stateRow = stateDO.getFirstRow("ADSCredentialsOauthClientState");
            JSONObject authProps = new JSONObject();
            authProps.put("AUTH_DETAILS", new JSONObject(stateRow.get("AUTH_DETAILS").toString()));
            setClientDetails(authProps, (Long) stateRow.get("OAUTH_CREDENTIAL_CLIENT_ID"));
            authProps.put("ACCESS_TOKEN", request.get("access_token"));
            if(!request.optBoolean("IS_PERSIST", Boolean.TRUE)){
                BaseCredential tempCredential = getCustomCredential(authProps);
                tempCredential.setIsTempCred(true);
                return tempCredential;
            }else{
                // authProps has no top-level AUTH_CREDENTIAL_ID, so a new credential is always
                // created. It has no refresh token or expiries.
                return getCredential(createNewCredentialEntry(authProps,authProps.optLong("AUTH_CREDENTIAL_ID",-1L)));
            }
        } else {
            // The two known provider errors become message keys. Any other error string is stored
            // unchanged, and a missing one as an error without a code.
            if(ACCESS_DENIED.equals(error)){
                error = "ads.credential.oauth.common.access_denied";
            }else if(OAUTH_APP_BLOCKED.equals(error)){
                error = "ads.credential.oauth.common.oauth_app_blocked";
            }
            updateOauthError(error, state);
        }
        // Reached after an error was recorded, or when no state row matched.
        return null;
    }

    /**
     * Wraps one message key in an errors array and stores it on the state row with IS_AUTHORIZED
     * false, in the same shape as the token-error branch writes.
     */
    private void updateOauthError(String errorMessage, String state) throws Exception {
        JSONArray errorsArray = new JSONArray();
        errorsArray.put(JSONAPIUtil.getErrorObject(errorMessage));
        updateOAuthState(new JSONObject().put("errors", errorsArray), state, Boolean.FALSE);
    }

    /**
     * Runs the callback flow and gives the resulting credential id, or -1 when no credential came
     * back.
     */
    public Long fetchAndUpdateTokenFromAuthCode(JSONObject request,String consumerName) throws Exception {
        BaseCredential credential = fetchAndGetCredentialObject(request, consumerName);
        return credential != null ? credential.getAuthCredentialId() : -1L;
    }

    /**
     * Reads the claims of a dot-separated token. The second segment is Base64-decoded and parsed
     * as JSON. Any failure, such as a token with no dot or a payload that is not JSON, returns
     * null; for example "x.y.z" decodes "y".
     */
    private JSONObject getDecodedTokenPayload(String tokenPayload){
        try{
            tokenPayload = tokenPayload.split("\\.")[1];
            String decodedString = new String(Base64.decodeBase64(tokenPayload));

            return new JSONObject(decodedString);
        }catch(Exception e){
            return null;
        }
    }

    /**
     * Expiry values are epoch seconds. Null counts as expired and -1 as never expiring. Otherwise
     * the token is expired once now reaches expiry minus delay. Example: expiry 10,000 with delay
     * 600 is expired from 9,400 s, that is 9,400,000 ms.
     */
    public boolean isTokenExpired(Long tokenExpiryTime, Long delay){

        if( tokenExpiryTime == null )
            return true;

        if (tokenExpiryTime == -1)
            return false;

        Date expiryDate = new Date((tokenExpiryTime - delay) * 1000);
        Date currentDate = new Date();

        // !after makes an expiry exactly equal to now count as expired.
        return !expiryDate.after(currentDate);
    }

    /**
     * Applies a token response to the credential. The expiries come from the exp claims, tokens
     * with no expiry are marked -1, and only non-temporary credentials are saved, along with their
     * rotation data. An access token that cannot be decoded leaves the earlier expiry as it was.
     */
    private void updateToken(JSONObject tokenObject, Oauth2Credentials oauth2Credential, JSONObject moduleProps) throws Exception{

        String accessToken = tokenObject.getString("access_token");
        JSONObject accessTokenPayload = getDecodedTokenPayload(accessToken);
        if(accessTokenPayload != null) {
            // -2 marks a payload that decoded but had no exp claim, and is handled below.
            Long accessTokenExpiryTime = accessTokenPayload.optLong("exp", -2L);
            oauth2Credential.setAccessTokenExpirationTime(accessTokenExpiryTime);
        }
        oauth2Credential.setAccessToken(accessToken);
        if(tokenObject.has("refresh_token")){
            JSONObject refreshTokenPayload = getDecodedTokenPayload(tokenObject.getString("refresh_token"));
            if(refreshTokenPayload != null){
                // Unlike the access token, a decoded refresh payload must contain exp, or getLong
                // throws.
                oauth2Credential.setRefreshTokenExpirationTime(refreshTokenPayload.getLong("exp"));
            }
            oauth2Credential.setRefreshToken(tokenObject.getString("refresh_token"));
        }
        // With no refresh token, no subtype and no known expiry, the access token is treated as
        // never expiring. Example: an undecodable token with no prior expiry gets -1, so
        // isTokenExpired returns false and getCredential sees it as not renewable.
        if(StringUtil.isNullOrEmpty(oauth2Credential.getRefreshToken()) && (oauth2Credential.getAccessTokenExpirationTime() == null || oauth2Credential.getAccessTokenExpirationTime() == -2L) && oauth2Credential.getSubType() == null){
            oauth2Credential.setAccessTokenExpirationTime(-1L);
        }
        if(!oauth2Credential.isTempCred()){
            // Rotation details are updated before the credential entry is saved; failures there
            // are only logged.
            updateRotationDetails(oauth2Credential, moduleProps);
            this.updateCredentialEntry(oauth2Credential);
        }
    }

    /**
     * Puts the client key, secret and redirect URI for the code exchange into authCodeProps.
     * AUTH_DETAILS must hold REDIRECT_URI. With no stored client, key and secret come from
     * AUTH_DETAILS; otherwise they come from the stored client row.
     */
    private void setClientDetails(JSONObject authCodeProps, Long oauthClientCredentialId) throws Exception {
        authCodeProps.put("REDIRECT_URI", authCodeProps.getJSONObject("AUTH_DETAILS").getString("REDIRECT_URI"));
        if(oauthClientCredentialId == null) {
            authCodeProps.put("CLIENT_KEY", authCodeProps.getJSONObject("AUTH_DETAILS").get("CLIENT_KEY"));
            authCodeProps.put("SECRET_KEY", authCodeProps.getJSONObject("AUTH_DETAILS").get("SECRET_KEY"));
        }else{
            Row clientDetailsRow = DBUtil.getRowFromTable("ADSCredentialsOauthClientDetails", new Criteria(Column.getColumn("ADSCredentialsOauthClientDetails", "OAUTH_CREDENTIAL_CLIENT_ID"), oauthClientCredentialId, QueryConstants.EQUAL));
            // Recording the client id makes createNewCredential link to this client row instead of
            // creating a new custom one.
            authCodeProps.put("OAUTH_CREDENTIAL_CLIENT_ID", oauthClientCredentialId);
            authCodeProps.put("CLIENT_KEY", clientDetailsRow.get("CLIENT_ID"));
            authCodeProps.put("SECRET_KEY", clientDetailsRow.get("CLIENT_SECRET"));
            authCodeProps.put("REDIRECT_URI", authCodeProps.getJSONObject("AUTH_DETAILS").getString("REDIRECT_URI"));
        }
    }

    /**
     * Fetches the state rows whose STATE column equals the given value.
     */
    public static DataObject getStateDO(String state) throws DataAccessException {
        Criteria stateCriteria = new Criteria(Column.getColumn("ADSCredentialsOauthClientState", "STATE"), state, QueryConstants.EQUAL);

        return DBHandler.getPersistenceObject().get("ADSCredentialsOauthClientState", stateCriteria);
    }

    /**
     * Returns the first matching state row, or null when none matched.
     */
    public static Row getStateRow(String state) throws Exception{
        DataObject stateDO = getStateDO(state);

        return stateDO.containsTable("ADSCredentialsOauthClientState") ?
            stateDO.getFirstRow("ADSCredentialsOauthClientState") : null;
    }

    /**
     * Looks up a state row by its generated STATE_ID.
     */
    public static Row getStateRow(Long stateId) throws Exception{

        return DBUtil.getDataObject("ADSCredentialsOauthClientState", "STATE_ID", stateId).getRow("ADSCredentialsOauthClientState");
    }

    /**
     * On the first save, creates the rotation-props row with MODULE_PROPS and FREQUENCY and stamps
     * the base row's LAST_UPDATED_TIME and VALIDITY. Later saves only restamp the base row, using
     * the stored FREQUENCY. Exceptions are logged and swallowed, so token saving goes on.
     */
    private void updateRotationDetails(Oauth2Credentials authCredential, JSONObject moduleProps) throws Exception {

        try {
            DataObject rotationDetailsDO = DBUtil.getDataObject("ADSCredentialsRotationProps", "AUTH_CREDENTIAL_ID", authCredential.getAuthCredentialId());
            DataObject authCredentialDO = DBUtil.getDataObject("ADSAuthCredentials", "AUTH_CREDENTIAL_ID", authCredential.getAuthCredentialId());
            Persistence persistence = DBHandler.getPersistenceObject();
            if (!rotationDetailsDO.containsTable("ADSCredentialsRotationProps")) {
                rotationDetailsDO = new WritableDataObject();
                Row rotationDetailsRow = new Row("ADSCredentialsRotationProps");
                rotationDetailsRow.set("AUTH_CREDENTIAL_ID", authCredential.getAuthCredentialId());
                rotationDetailsRow.set("MODULE_PROPS", moduleProps.toString());
                rotationDetailsRow.set("FREQUENCY", moduleProps.optLong("FREQUENCY", DAYS_15));
                Row authCredentialsRow = authCredentialDO.getRow("ADSAuthCredentials");
                authCredentialsRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                // VALIDITY is in epoch seconds, as the token expiries are. With a known refresh
                // expiry, it takes the access token expiry. Otherwise it is now plus FREQUENCY
                // (milliseconds), for example now + 1,296,000 s.
                authCredentialsRow.set("VALIDITY", authCredential.getRefreshTokenExpirationTime() != null ? authCredential.getAccessTokenExpirationTime() : (System.currentTimeMillis() + moduleProps.optLong("FREQUENCY", DAYS_15)) / 1000);
                authCredentialDO.updateRow(authCredentialsRow);
                rotationDetailsDO.addRow(rotationDetailsRow);
            }else{
                Row authCredentialRow = authCredentialDO.getRow("ADSAuthCredentials");
                Row rotationDetailsRow = rotationDetailsDO.getRow("ADSCredentialsRotationProps");
                authCredentialRow.set("LAST_UPDATED_TIME", System.currentTimeMillis());
                // Same VALIDITY rule, using the stored FREQUENCY. Example: FREQUENCY 86,400,000 ms
                // gives now plus 86,400 s.
                authCredentialRow.set("VALIDITY", authCredential.getRefreshTokenExpirationTime() != null ? authCredential.getAccessTokenExpirationTime() : (System.currentTimeMillis() + (Long)rotationDetailsRow.get("FREQUENCY")) / 1000);
                authCredentialDO.updateRow(authCredentialRow);
            }
            // Writes the rotation row and then the base row, on either path.
            persistence.update(rotationDetailsDO);
            persistence.update(authCredentialDO);
        }catch (Exception e){
            LOGGER.log(Level.SEVERE, "Error Occurred while update RotationProps :: "+e.getMessage(), e);
        }
    }

    @Override
    public void rotateCredential(BaseCredential credential, JSONObject moduleProps, String consumerName) throws Exception {

        // Renews and then revokes; both boolean results are ignored. revokeCredential reloads the
        // credential by id, so it acts on what the renewal stored. A renewal exception skips the
        // revoke.
        renewCredential(credential, consumerName);
        revokeCredential(credential.getAuthCredentialId(), consumerName, moduleProps);

    }

    @Override
    public boolean isCredentialRenewable(BaseCredential oauth2Credential){

        // Only a refresh-token expiry of exactly -1 makes the credential non-renewable; null
        // counts as renewable.
        return ((Oauth2Credentials) oauth2Credential).getRefreshTokenExpirationTime() == null || ((Oauth2Credentials) oauth2Credential).getRefreshTokenExpirationTime() != -1;
    }

    @Override
    public boolean isCredentialExpired(BaseCredential credential) {
        // The 600-second delay reports the access token as expired ten minutes before its exp
        // time.
        return isTokenExpired(((Oauth2Credentials) credential).getAccessTokenExpirationTime(), 600L);
    }

    /**
     * Reports whether another credential of the named auth type already uses this client id. A
     * non-null authCredentialId excludes that credential, for edits; null checks all of them.
     * Shared and custom client rows both count.
     */
    @Override
    public boolean isDuplicateCredential(Object key, String authType, Long authCredentialId) throws Exception{


        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ADSAuthCredentialTypes"));
        selectQuery.addJoin(new Join("ADSAuthCredentialTypes", "ADSAuthCredentials",
                                    new String[]{"AUTH_TYPE_ID"}, new String[]{"AUTH_TYPE_ID"},
                                    2));
        selectQuery.addJoin(new Join("ADSAuthCredentials", "ADSOAuth2AuthCredentials",
                            new String[]{"AUTH_CREDENTIAL_ID"}, new String[]{"AUTH_CREDENTIAL_ID"},
                            2));
        selectQuery.addJoin(new Join("ADSOAuth2AuthCredentials", "ADSCredentialsOauthClientDetails",
                            new String[]{"OAUTH_CREDENTIAL_CLIENT_ID"}, new String[]{"OAUTH_CREDENTIAL_CLIENT_ID"},
                            2));
        selectQuery.addSelectColumn(Column.getColumn("ADSAuthCredentials","AUTH_CREDENTIAL_ID"));
        Criteria criteria = new Criteria(Column.getColumn("ADSAuthCredentialTypes", "AUTH_TYPE_NAME"), authType, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ADSCredentialsOauthClientDetails", "CLIENT_ID"), key, QueryConstants.EQUAL));
        if(authCredentialId != null)
            criteria = criteria.and(new Criteria(Column.getColumn("ADSOAuth2AuthCredentials", "AUTH_CREDENTIAL_ID"), authCredentialId, QueryConstants.NOT_EQUAL));
        selectQuery.setCriteria(criteria);

        // Any matching row means the client id is already in use.
        return !DBHandler.getPersistenceObject().get(selectQuery).isEmpty();

    }

    @Override
    public BaseCredential getCredentialInstance() throws JSONException {
        // Returns an empty credential with no fields set.
        return new Oauth2Credentials();
    }

    /**
     * Builds the OAuth authorization request URL and stores its state value
     */

    public static class OAuthAuthorizationRequest{

        private static final Logger LOGGER               = Logger.getLogger(OAuthAuthorizationRequest.class.getName());
        /**
         * Fixed query parameter names and values that build adds to the authorization URL.
         */
        private static final String RESPONSE_TYPE        = "code";
        private static final String RESPONSE_TYPE_KEY    = "response_type";
        /**
         * Used both as the additionalParams key for a preset state and as the state row's column
         * name.
         */
        private static final String STATE_KEY            = "STATE";
        private static final String STATE                = "state";
        private static final String CLIENT_ID            = "client_id";
        private static final String REDIRECT_URI         = "redirect_uri";
        /**
         * Pairs used in build to rewrite URIBuilder's encoded output.
         */
        private static final String SPACE                = " ";
        private static final String HYPHEN               = "-";
        private static final String PLUS                 = "+";
        private static final String URL_ENCODED_SPACE    = "%20";
        private static final String COLON                = ":";
        private static final String URL_ENCODED_COLON    = "%3A";
        private static final String FWD_SLASH            = "/";
        private static final String URL_ENCODED_FWD_SLASH= "%2F";
        /**
         * additionalParams key whose value, when present, is stored as the state row's STATE in
         * place of the state sent in the URL.
         */
        private static final String UUID_KEY             = "UUID";
        private static final String SCOPE                = "scope";
        /**
         * Null for requests built from a client id and scopes, so the state row then has no client
         * link.
         */
        private Long oauthClientDetailsId;
        private String requestUrl;
        private String authorizationUrl;
        private JSONArray scopes;
        /**
         * Alternating parameter names and values; an odd length makes addQueryParams read past the
         * end.
         */
        private String[] paramsArray;
        private String clientId;
        private String redirectUrl;
        private String state;
        /**
         * Generated id of the stored state row, set by build; null if the insert failed.
         */
        private Long stateId;
        private JSONObject additionalParams;

        public void setAuthorizationUrl(String authorizationUrl) {
            this.authorizationUrl = authorizationUrl;
        }

        public void setScopes(JSONArray scopes) {
            this.scopes = scopes;
        }

        public void setParamsArray(String[] paramsArray) {
            this.paramsArray = paramsArray;
        }

        public void setRedirectUrl(String redirectUrl) {
            this.redirectUrl = redirectUrl;
        }

        public void setClientId(String clientId) {
            this.clientId = clientId;
        }

        public void setAdditionalParams(JSONObject additionalParams) {
            this.additionalParams = additionalParams;
        }

        public String getAuthorizationUrl() {
            return authorizationUrl;
        }

        public JSONArray getScopes() {
            return scopes;
        }

        public String[] getParamsArray() {
            return paramsArray;
        }

        public String getRedirectUrl() {
            return redirectUrl;
        }

        public String getState() {
            return state;
        }

        public Long getStateId() {
            return stateId;
        }

        public String getRequestUrl() {
            return requestUrl;
        }

        public String getClientId() {
            return clientId;
        }

        public JSONObject getAdditionalParams() {
            return additionalParams;
        }

        public OAuthAuthorizationRequest(){
        }

        /**
         * Loads the client id and its mapped scopes for a stored client. If no row matches or the
         * query fails, the client id and scopes stay null and the error is only logged.
         */
        public OAuthAuthorizationRequest(Long oauthClientDetailsId)
        {
            try {
                this.oauthClientDetailsId = oauthClientDetailsId;

                SelectQuery oauthClientDetailsQuery = DBUtil.getJoinQuery("ADSCredentialsOauthClientDetails", "ADSOAuthClientVsScopeMapping", "OAUTH_CREDENTIAL_CLIENT_ID", "OAUTH_CREDENTIAL_CLIENT_ID", 2, null);
                oauthClientDetailsQuery.addJoin(new Join("ADSOAuthClientVsScopeMapping","ADSCredentialsOauthScopes",new String[]{"SCOPE_ID"},new String[]{"SCOPE_ID"},2));
                oauthClientDetailsQuery.setCriteria(new Criteria(Column.getColumn("ADSCredentialsOauthClientDetails", "OAUTH_CREDENTIAL_CLIENT_ID"), oauthClientDetailsId, QueryConstants.EQUAL));
                oauthClientDetailsQuery.addSelectColumn(Column.getColumn("ADSCredentialsOauthClientDetails", "*"));
                oauthClientDetailsQuery.addSelectColumn(Column.getColumn("ADSCredentialsOauthScopes", "*"));
                DataObject oauthClientDetailsDO = DBHandler.getPersistenceObject().get(oauthClientDetailsQuery);
                if (!oauthClientDetailsDO.isEmpty()) {
                    Row oauthClientDetailsRow = oauthClientDetailsDO.getFirstRow("ADSCredentialsOauthClientDetails");
                    Iterator<Row> oauthScopesIterator = oauthClientDetailsDO.getRows("ADSCredentialsOauthScopes");
                    JSONArray scopes = new JSONArray();
                    while (oauthScopesIterator.hasNext()) {
                        Row oauthScopesRow = oauthScopesIterator.next();
                        // Each scope mapping row adds one entry from its SCOPES column.
                        scopes.put(oauthScopesRow.get("SCOPES"));
                    }
                    this.scopes = scopes;
                    this.clientId = (String) oauthClientDetailsRow.get("CLIENT_ID");
                }
            }catch(Exception e){
                LOGGER.log(Level.SEVERE, "Exception occurred while getting Data From DB : " + e.getMessage(), e);
            }

        }

        public OAuthAuthorizationRequest(String clientId,JSONArray scopes){
            this.clientId = clientId;
            this.scopes = scopes;
        }

        /**
         * Builds the authorization URL, then stores the state row. The URL parameters, in order,
         * are client_id, redirect_uri, response_type=code, scope, state and then the extra pairs.
         * A preset STATE is reused; otherwise a random UUID with its hyphens removed (32 hex
         * characters) is used.
         */
        public void build() throws Exception{

            state = additionalParams.has(STATE_KEY) ? additionalParams.getString(STATE_KEY) : UUID.randomUUID().toString().replace(HYPHEN, "");
            URIBuilder uriBuilder = new URIBuilder(authorizationUrl);
            uriBuilder.setCharset(StandardCharsets.UTF_8);
            uriBuilder.addParameter(CLIENT_ID, clientId);
            uriBuilder.addParameter(REDIRECT_URI,redirectUrl);
            uriBuilder.addParameter(RESPONSE_TYPE_KEY, RESPONSE_TYPE);
            addScopes(uriBuilder);
            uriBuilder.addParameter(STATE, state);
            addQueryParams(uriBuilder);
            // URIBuilder encodes spaces as '+'. These are turned into %20, and encoded ':' and '/'
            // are restored. Example: scope "openid email" comes out as "openid+email" and ends as
            // "openid%20email".
            requestUrl = uriBuilder.toString().replace(PLUS,URL_ENCODED_SPACE);
            requestUrl = requestUrl.replace(URL_ENCODED_COLON,COLON);
            requestUrl = requestUrl.replace(URL_ENCODED_FWD_SLASH,FWD_SLASH);
            // Storing REDIRECT_URI in the state's AUTH_DETAILS lets setClientDetails read it on
            // callback.
            additionalParams.put("REDIRECT_URI",redirectUrl);
            // The stored state is the UUID value when one is given, otherwise the state sent in
            // the URL. The callback looks the row up by this stored value.
            stateId = createEntryForStateValue(additionalParams.optString(UUID_KEY, state), oauthClientDetailsId, additionalParams);
        }
    
        /**
        * Append queries to the request URL
        * @param uriBuilder - Contain request URL builder Object
        * @throws IOException
        */
    
        private void addQueryParams(URIBuilder uriBuilder) throws IOException{
            
            // Reads names at even indexes and values at the index after each.
            if( paramsArray != null ) {
                for( int itr = 0; itr < paramsArray.length; itr+=2 ) {
                    uriBuilder.addParameter(paramsArray[itr],paramsArray[itr+1]);
                }
            }
        }
    
        /**
        * Append scopes to the request URL
        * @param uriBuilder - Contain request URL builder Object
        * @throws Exception
        */
    
        private void addScopes(URIBuilder uriBuilder) throws Exception{
            // Joins the scopes with single spaces, for example ["a","b","c"] gives "a b c". A null
            // scopes array adds no scope parameter, while an empty array makes getString(0) throw.
            StringBuilder scopeString = new StringBuilder();
            int itr = 0;
            if(scopes != null)
            {
                for( ; itr < scopes.length() - 1; itr++ ) {
                    scopeString.append(scopes.getString(itr)).append(SPACE);
                }
                scopeString.append(scopes.getString(itr));
                uriBuilder.addParameter(SCOPE,scopeString.toString());
            }
        }
    
        /**
        * Adds the state value into the DB
        * @return ID of the added state entry
        */
    
       private static Long createEntryForStateValue(String state, Long oauthCredentialClientId, JSONObject tokenDetails) throws DataAccessException {
            try
            {
                // TIMESTAMP is in milliseconds. AUTH_DETAILS holds the full additional params,
                // which on callback supply the redirect URI and, for clients with no stored row,
                // the key and secret.
                Row oauthStateRow = new Row("ADSCredentialsOauthClientState");
                oauthStateRow.set(STATE_KEY , state);
                oauthStateRow.set("TIMESTAMP" , System.currentTimeMillis());
                oauthStateRow.set("OAUTH_CREDENTIAL_CLIENT_ID" , oauthCredentialClientId);
                oauthStateRow.set("AUTH_DETAILS" , tokenDetails.toString());
                Persistence persistence = DBHandler.getPersistenceObject();
                DataObject oauthStateDO = persistence.constructDataObject();
                oauthStateDO.addRow(oauthStateRow);
                persistence.add(oauthStateDO);
                // The generated STATE_ID is read back from the row after the add.
                return (Long)oauthStateRow.get("STATE_ID");
            }catch( Exception e ) {
                LOGGER.log(Level.SEVERE, "Error occurred while adding state to DB :: "+e.getMessage(), e);
            }
            // Failures are logged and give null, so the declared DataAccessException never reaches
            // the caller.
            return null;
        }
    }
}
