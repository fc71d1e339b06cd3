/*
 * Drives the OAuth2 credential handler against the database and a test provider reached through
 * CallerModules. It stores and updates credentials with their client rows, builds authorization
 * URLs with state rows, completes callbacks in code, error and token forms, and renews, validates,
 * revokes and rotates tokens. A static handler, one shared client with two scopes created before
 * all tests, and a state counter are shared by every test. Callbacks depend on
 * CallerModules.CODES, which maps each code to the scope the provider grants. Issued tokens are
 * checked against CallerModules.LIVE_TOKENS.
 */
package com.calvodex.ads.fw.common.credentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;
import com.calvodex.ads.fw.common.credentials.handler.types.BasicCredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.types.Oath2CredentialHandler;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.common.db.DBUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class Oauth2CredentialTest {

    static Oath2CredentialHandler oauth;
    /**
     * Id of the client row inserted once in setup. authorize starts every flow with it, and tests
     * compare stored credentials against it to see they were moved onto the shared client.
     */
    static Long sharedClientId;
    /**
     * Incremented before use, so the first state is "state-1". Every authorize call in the class
     * gets a distinct state string, because state rows are looked up by that string.
     */
    static int states = 0;

    /**
     * Runs once before all tests. It inserts the shared client with IS_CUSTOM false and maps it to
     * two scopes; the URL test expects both scopes in the scope parameter.
     */
    @BeforeAll
    static void sharedClient() throws Exception {
        oauth = (Oath2CredentialHandler) Oath2CredentialHandler.getInstance(new CredentialType("OAUTH2"));
        CallerModules.registerConsumer();
        sharedClientId = (Long) CallerModules.insert("ADSCredentialsOauthClientDetails", "CLIENT_ID", "client-1", "CLIENT_SECRET", "secret-1", "IS_CUSTOM", false)
                .get("OAUTH_CREDENTIAL_CLIENT_ID");
        for (String scope : new String[]{"mail.read", "mail.send"}) {
            Object scopeId = CallerModules.insert("ADSCredentialsOauthScopes", "SCOPES", scope).get("SCOPE_ID");
            CallerModules.insert("ADSOAuthClientVsScopeMapping", "OAUTH_CREDENTIAL_CLIENT_ID", sharedClientId, "SCOPE_ID", scopeId);
        }
    }

    /**
     * Always adds CLIENT_KEY and SECRET_KEY, so each credential stored here gets its own custom
     * client row. The tests expect the sub type to follow the other fields: with USERNAME it is
     * password grant, without it client credentials.
     */
    static Long store(JSONObject request) throws Exception {
        return oauth.createNewCredentialEntry(request.put("CLIENT_KEY", "custom-key").put("SECRET_KEY", "custom-secret"), -1L);
    }

    /**
     * Reads back through the generic CredentialHandler, so stored values are seen as any caller
     * would see them; the cast assumes the id belongs to an OAuth2 credential.
     */
    static Oauth2Credentials load(Long id) throws Exception {
        return (Oauth2Credentials) CredentialHandler.getCredential(id);
    }

    /** Starts an authorization with the shared client and gives its state. */
    static String authorize(JSONObject additionalParams) throws Exception {
        // additionalParams is changed in place by adding STATE. The credential settings it
        // carries, such as the name, the existing id or the persist flag, are what the later
        // callback for this state applies.
        String state = "state-" + (++states);
        oauth.getAuthorizationInfo(new JSONObject().put("OAUTH_CREDENTIAL_CLIENT_ID", sharedClientId)
                .put("AUTHORIZATION_URL", "https://provider.test/authorize").put("REDIRECT_URI", "https://app.test/callback"),
                null, CallerModules.CONSUMER, additionalParams.put("STATE", state));
        return state;
    }

    static JSONObject callback(String state, String scope) {
        // The provider grants the registered scope for this code, so a callback can be made to
        // grant less than was required. The returned object has the query parameters of a provider
        // redirect.
        CallerModules.CODES.put("code-" + state, scope);
        return new JSONObject().put("state", state).put("code", "code-" + state);
    }

    static Object stateError(String state) throws Exception {
        // After a failed callback, the state row stays with IS_AUTHORIZED false and AUTH_DETAILS
        // holding JSON with an errors array. This helper returns the code of the first error.
        Row stateRow = Oath2CredentialHandler.getStateRow(state);
        assertEquals(false, stateRow.get("IS_AUTHORIZED"));
        return new JSONObject((String) stateRow.get("AUTH_DETAILS")).getJSONArray("errors").getJSONObject(0).get("code");
    }

    @Test
    void keepsCredentialWithItsClientDetails() throws Exception {
        Long id = store(new JSONObject().put("AUTH_CREDENTIAL_NAME", "o-crud").put("USERNAME", "svc").put("ACCESS_TOKEN_EXPIRATION_TIME", CallerModules.inSeconds(3600)));
        Oauth2Credentials credential = load(id);
        assertEquals("custom-key", credential.getClientKey());
        assertTrue(credential.getIsCustomCredential());
        assertEquals(CredentialConstants.ADSOAuthType.PASSWORD_GRANT.getOauthTypeName(), credential.getSubType());
        Long customClientId = credential.getOauthClientDetailsId();

        // Changing only the secret updates the credential's own client row in place, so the client
        // id is expected unchanged.
        credential.setSecretKey("changed-secret");
        oauth.updateCredentialEntry(credential);
        assertEquals("changed-secret", load(id).getSecretKey());
        assertEquals(customClientId, load(id).getOauthClientDetailsId());

        // Pointing the credential at the shared client makes the client key come from the shared
        // row and deletes the custom row. Deleting the credential afterwards must leave the shared
        // client row in place.
        credential.setOauthClientDetailsId(sharedClientId);
        oauth.updateCredentialEntry(credential);
        assertEquals("client-1", load(id).getClientKey());
        assertNull(DBUtil.getRowFromTable("ADSCredentialsOauthClientDetails", "OAUTH_CREDENTIAL_CLIENT_ID", customClientId));
        assertTrue(oauth.deleteCredential(id));
        assertNull(oauth.getBaseCredentialRow(id));
        assertEquals("client-1", DBUtil.getRowFromTable("ADSCredentialsOauthClientDetails", "OAUTH_CREDENTIAL_CLIENT_ID", sharedClientId).get("CLIENT_ID"));

        // No USERNAME here, so the sub type is client credentials. Deleting the credential also
        // deletes its own client row.
        Long other = store(new JSONObject().put("AUTH_CREDENTIAL_NAME", "o-delete"));
        Long otherClientId = load(other).getOauthClientDetailsId();
        assertEquals(CredentialConstants.ADSOAuthType.CLIENT_CREDENTIALS.getOauthTypeName(), load(other).getSubType());
        assertTrue(oauth.deleteCredential(other));
        assertNull(DBUtil.getRowFromTable("ADSCredentialsOauthClientDetails", "OAUTH_CREDENTIAL_CLIENT_ID", otherClientId));
    }

    @Test
    void buildsAuthorizationUrlAndStoresState() throws Exception {
        // With a client id, the URL uses the stored CLIENT_ID and that client's mapped scopes
        // joined by %20. Pairs from the String array are appended last as &access_type=offline.
        // The generated state sits between other parameters, hence the check for "&state=...&".
        JSONObject info = oauth.getAuthorizationInfo(new JSONObject().put("OAUTH_CREDENTIAL_CLIENT_ID", sharedClientId)
                .put("AUTHORIZATION_URL", "https://provider.test/authorize").put("REDIRECT_URI", "https://app.test/callback"),
                new String[]{"access_type", "offline"}, CallerModules.CONSUMER, new JSONObject());
        String url = info.getString("AUTHORIZATION_URL");
        assertTrue(url.startsWith("https://provider.test/authorize?client_id=client-1&redirect_uri=https://app.test/callback&response_type=code&scope="), url);
        assertTrue(url.contains("mail.read") && url.contains("mail.send") && url.contains("%20") && url.endsWith("&access_type=offline"), url);
        Row stateRow = Oath2CredentialHandler.getStateRow(info.getLong("STATE_ID"));
        assertEquals(sharedClientId, stateRow.get("OAUTH_CREDENTIAL_CLIENT_ID"));
        assertTrue(url.contains("&state=" + stateRow.get("STATE") + "&"));
        assertEquals(CallerModules.CONSUMER, new JSONObject((String) stateRow.get("AUTH_DETAILS")).get("consumerName"));

        // This overload takes the scopes as a JSONArray and a CLIENT_KEY instead of a client id. A
        // given STATE is used verbatim and ends the URL, and the state row is stored with no
        // client id.
        JSONObject byKey = oauth.getAuthorizationInfo(new JSONObject().put("AUTHORIZATION_URL", "https://provider.test/authorize")
                .put("REDIRECT_URI", "https://app.test/callback"), null, CallerModules.CONSUMER, new JSONArray().put("openid").put("email"),
                new JSONObject().put("CLIENT_KEY", "key-2").put("STATE", "given-state"));
        assertTrue(byKey.getString("AUTHORIZATION_URL").endsWith("client_id=key-2&redirect_uri=https://app.test/callback&response_type=code&scope=openid%20email&state=given-state"));
        assertNull(Oath2CredentialHandler.getStateRow("given-state").get("OAUTH_CREDENTIAL_CLIENT_ID"));
    }

    @Test
    void completesAuthorizationInEachForm() throws Exception {
        // The counter is read first because a newly created credential is expected to raise it by
        // exactly one.
        int rotationJobs = CallerModules.rotationJobs;
        String state = authorize(new JSONObject().put("AUTH_CREDENTIAL_NAME", "o-new").put("REQUIRED_SCOPE", "mail.read").put("IS_VISIBLE", true));
        // For a new credential the callback returns its id. The issued access token is live, the
        // refresh token outlives it, status is 1, and AUTH_DETAILS in the state row becomes the
        // plain string "AUTHORIZED".
        Long id = oauth.fetchAndUpdateTokenFromAuthCode(callback(state, "mail.read"), CallerModules.CONSUMER);
        Oauth2Credentials created = load(id);
        assertTrue(CallerModules.LIVE_TOKENS.containsKey(created.getAccessToken()));
        assertTrue(created.getRefreshTokenExpirationTime() > created.getAccessTokenExpirationTime());
        assertEquals("o-new", created.getAuthCredName());
        assertEquals(true, oauth.getBaseCredentialRow(id).get("IS_VISIBLE"));
        assertEquals(1L, created.getCredentialStatus());
        assertEquals(sharedClientId, created.getOauthClientDetailsId());
        assertEquals("AUTHORIZED", Oath2CredentialHandler.getStateRow(state).get("AUTH_DETAILS"));
        assertEquals(rotationJobs + 1, CallerModules.rotationJobs);

        Long existing = store(new JSONObject().put("AUTH_CREDENTIAL_NAME", "o-existing").put("ACCESS_TOKEN", "old-token"));
        Long oldClientId = load(existing).getOauthClientDetailsId();
        // AUTH_CREDENTIAL_ID makes the callback update that credential rather than create one. The
        // name changes, the credential moves to the shared client and its old custom client row is
        // deleted.
        state = authorize(new JSONObject().put("AUTH_CREDENTIAL_NAME", "o-existing-renamed").put("AUTH_CREDENTIAL_ID", existing));
        assertEquals(existing, oauth.fetchAndGetCredentialObject(callback(state, "mail.read"), CallerModules.CONSUMER).getAuthCredentialId());
        Oauth2Credentials replaced = load(existing);
        assertTrue(CallerModules.LIVE_TOKENS.containsKey(replaced.getAccessToken()));
        assertEquals("o-existing-renamed", replaced.getAuthCredName());
        assertEquals(sharedClientId, replaced.getOauthClientDetailsId());
        assertNull(DBUtil.getRowFromTable("ADSCredentialsOauthClientDetails", "OAUTH_CREDENTIAL_CLIENT_ID", oldClientId));

        Long basicId = BasicCredentialHandler.getInstance(new CredentialType("BASIC")).createNewCredentialEntry(
                new JSONObject().put("AUTH_CREDENTIAL_NAME", "was-basic").put("USERNAME", "u").put("PASSWORD", "p"), -1L);
        // With IS_TYPE_CHANGE, a basic credential id turns into an OAuth2 credential under the
        // same id, and its row in the basic table is removed.
        state = authorize(new JSONObject().put("AUTH_CREDENTIAL_NAME", "was-basic").put("AUTH_CREDENTIAL_ID", basicId).put("IS_TYPE_CHANGE", true));
        assertInstanceOf(Oauth2Credentials.class, oauth.fetchAndGetCredentialObject(callback(state, "mail.read"), CallerModules.CONSUMER));
        assertInstanceOf(Oauth2Credentials.class, CredentialHandler.getCredential(basicId));
        assertNull(DBUtil.getRowFromTable("ADSBasicAuthCredentials", "AUTH_CREDENTIAL_ID", basicId));

        // With IS_PERSIST false, the callback returns a temporary credential that has no id but
        // does hold a live token. Its state row remains with IS_AUTHORIZED unset.
        state = authorize(new JSONObject().put("AUTH_CREDENTIAL_NAME", "o-temp").put("IS_PERSIST", false));
        Oauth2Credentials temp = (Oauth2Credentials) oauth.fetchAndGetCredentialObject(callback(state, "mail.read"), CallerModules.CONSUMER);
        assertTrue(temp.isTempCred());
        assertNull(temp.getAuthCredentialId());
        assertTrue(CallerModules.LIVE_TOKENS.containsKey(temp.getAccessToken()));
        assertNull(Oath2CredentialHandler.getStateRow(state).get("IS_AUTHORIZED"));

        // The provider grants only mail.read for this code while mail.admin is required. The
        // callback returns -1L and records the invalid_permissions key on the state.
        state = authorize(new JSONObject().put("AUTH_CREDENTIAL_NAME", "o-denied").put("REQUIRED_SCOPE", "mail.admin"));
        assertEquals(-1L, oauth.fetchAndUpdateTokenFromAuthCode(callback(state, "mail.read"), CallerModules.CONSUMER));
        assertEquals("ads.credential.oauth.common.invalid_permissions", stateError(state));

        state = authorize(new JSONObject().put("AUTH_CREDENTIAL_NAME", "o-bad-code"));
        assertNull(oauth.fetchAndGetCredentialObject(new JSONObject().put("state", state).put("code", "unknown-code"), CallerModules.CONSUMER));
        assertEquals("invalid_grant", stateError(state));
        // Each pair maps a provider error to the code expected in the state row. Known errors map
        // to message keys, while an unknown one such as server_error is stored as received.
        String[][] providerErrors = {{"access_denied", "ads.credential.oauth.common.access_denied"},
                {"OAUTH_APP_BLOCKED", "ads.credential.oauth.common.oauth_app_blocked"}, {"server_error", "server_error"}};
        for (String[] providerError : providerErrors) {
            state = authorize(new JSONObject().put("AUTH_CREDENTIAL_NAME", "o-error"));
            assertNull(oauth.fetchAndGetCredentialObject(new JSONObject().put("state", state).put("error", providerError[0]), CallerModules.CONSUMER));
            assertEquals(providerError[1], stateError(state));
        }

        state = authorize(new JSONObject().put("AUTH_CREDENTIAL_NAME", "o-implicit"));
        // A callback with access_token and no code stores that token as given, still on the shared
        // client.
        Long implicit = oauth.fetchAndUpdateTokenFromAuthCode(new JSONObject().put("state", state).put("access_token", "direct-token"), CallerModules.CONSUMER);
        assertEquals("direct-token", load(implicit).getAccessToken());
        assertEquals(sharedClientId, load(implicit).getOauthClientDetailsId());
        state = authorize(new JSONObject().put("AUTH_CREDENTIAL_NAME", "o-implicit-temp"));
        // IS_PERSIST false can also come in the callback parameters instead of the authorize
        // parameters, and it still yields a temporary credential.
        BaseCredential implicitTemp = oauth.fetchAndGetCredentialObject(new JSONObject().put("state", state).put("access_token", "direct-2").put("IS_PERSIST", false), CallerModules.CONSUMER);
        assertTrue(implicitTemp.isTempCred());
        assertEquals("direct-2", implicitTemp.getAuthorizationToken());
    }

    @Test
    void keepsOAuthStateRows() throws Exception {
        String state = authorize(new JSONObject().put("AUTH_CREDENTIAL_NAME", "o-state"));
        // Merges STEP into AUTH_DETAILS and sets IS_AUTHORIZED. The row is then found both by its
        // state string and by its STATE_ID, and once deleted, a further update returns false.
        assertTrue(Oath2CredentialHandler.updateOAuthState(new JSONObject().put("STEP", "consent"), state, Boolean.TRUE));
        Row stateRow = Oath2CredentialHandler.getStateRow(state);
        assertEquals(true, stateRow.get("IS_AUTHORIZED"));
        assertEquals("consent", new JSONObject((String) stateRow.get("AUTH_DETAILS")).get("STEP"));
        Long stateId = (Long) stateRow.get("STATE_ID");
        assertEquals(state, Oath2CredentialHandler.getStateRow(stateId).get("STATE"));
        assertTrue(Oath2CredentialHandler.deleteOAuthState(stateId));
        assertNull(Oath2CredentialHandler.getStateRow(state));
        assertFalse(Oath2CredentialHandler.updateOAuthState(new JSONObject(), state, Boolean.TRUE));
    }

    @Test
    void renewsWithNewTokensAndRotationDetails() throws Exception {
        // The refresh token is issued for one day ahead with the mail.read scope, so renewal can
        // succeed.
        long refreshExp = CallerModules.inSeconds(86400);
        Long id = store(new JSONObject().put("AUTH_CREDENTIAL_NAME", "o-renew").put("ACCESS_TOKEN", "stale")
                .put("REFRESH_TOKEN", CallerModules.issueToken(refreshExp, "mail.read")).put("REFRESH_TOKEN_EXPIRATION_TIME", refreshExp));
        // FREQUENCY is stored in the rotation properties row. VALIDITY on the base row is expected
        // to equal the new access token's exp.
        assertTrue(oauth.renewCredential(load(id), CallerModules.CONSUMER, new JSONObject().put("FREQUENCY", 1000L)));
        Oauth2Credentials renewed = load(id);
        assertNotEquals("stale", renewed.getAccessToken());
        // Reads exp from the new access token's payload: the second dot-separated part, base64url
        // decoded as JSON.
        long accessExp = new JSONObject(new String(java.util.Base64.getUrlDecoder().decode(renewed.getAccessToken().split("\\.")[1]))).getLong("exp");
        assertEquals(accessExp, renewed.getAccessTokenExpirationTime());
        assertEquals(1L, renewed.getCredentialStatus());
        assertEquals(1000L, DBUtil.getRowFromTable("ADSCredentialsRotationProps", "AUTH_CREDENTIAL_ID", id).get("FREQUENCY"));
        assertEquals(accessExp, oauth.getBaseCredentialRow(id).get("VALIDITY"));
        Long byFrequency = store(new JSONObject().put("AUTH_CREDENTIAL_NAME", "o-renew-frequency").put("REFRESH_TOKEN", CallerModules.issueToken(refreshExp, "mail.read")));
        // Without a refresh expiry and with FREQUENCY 3600000, VALIDITY is expected to be one hour
        // from now, within 2 seconds.
        assertTrue(oauth.renewCredential(load(byFrequency), CallerModules.CONSUMER, new JSONObject().put("FREQUENCY", 3600000L)));
        assertEquals(CallerModules.inSeconds(3600), (Long) oauth.getBaseCredentialRow(byFrequency).get("VALIDITY"), 2);

        // With no refresh token, the two-argument renew throws INVALID_OR_EXPIRED_REFRESH_TOKEN
        // and also sets the stored status to 0.
        Long unrenewable = store(new JSONObject().put("AUTH_CREDENTIAL_NAME", "o-unrenewable").put("USERNAME", "svc"));
        Exception error = assertThrows(Exception.class, () -> oauth.renewCredential(load(unrenewable), CallerModules.CONSUMER));
        assertEquals("INVALID_OR_EXPIRED_REFRESH_TOKEN", error.getMessage());
        assertEquals(0L, oauth.getBaseCredentialRow(unrenewable).get("AUTH_CREDENTIAL_STATUS"));
    }

    @Test
    void validatesRenewingFirstWithoutAccessToken() throws Exception {
        Long id = store(new JSONObject().put("AUTH_CREDENTIAL_NAME", "o-validate").put("REFRESH_TOKEN", CallerModules.issueToken(CallerModules.inSeconds(86400), "mail.read")));
        // The credential has no access token, so validating is expected to renew it first; the new
        // token must be live with status 1. Requiring an ungranted scope then fails validation and
        // sets status to 0.
        assertTrue(oauth.validateCredential(load(id), new JSONObject().put("REQUIRED_SCOPE", "mail.read"), CallerModules.CONSUMER));
        assertTrue(CallerModules.LIVE_TOKENS.containsKey(load(id).getAccessToken()));
        assertEquals(1L, load(id).getCredentialStatus());
        assertFalse(oauth.validateCredential(load(id), new JSONObject().put("REQUIRED_SCOPE", "mail.admin"), CallerModules.CONSUMER));
        assertEquals(0L, load(id).getCredentialStatus());
    }

    @Test
    void revokesOnlyALiveToken() throws Exception {
        Long id = store(new JSONObject().put("AUTH_CREDENTIAL_NAME", "o-revoke").put("ACCESS_TOKEN", CallerModules.issueToken(CallerModules.inSeconds(3600), "mail.read")));
        // The first revoke of a live token succeeds and sets status 0. The second returns false
        // because the token was already revoked.
        assertTrue(oauth.revokeCredential(id, CallerModules.CONSUMER, new JSONObject()));
        assertEquals(0L, load(id).getCredentialStatus());
        assertFalse(oauth.revokeCredential(id, CallerModules.CONSUMER, new JSONObject()));
    }

    @Test
    void rotatesByRenewingThenRevoking() throws Exception {
        Long rotated = store(new JSONObject().put("AUTH_CREDENTIAL_NAME", "o-rotate").put("ACCESS_TOKEN", "first")
                .put("REFRESH_TOKEN", CallerModules.issueToken(CallerModules.inSeconds(86400), "mail.read")));
        // Rotating issues a new token and then revokes it, so the new token is not live and status
        // ends at 0.
        oauth.rotateCredential(load(rotated), new JSONObject(), CallerModules.CONSUMER);
        String newToken = load(rotated).getAccessToken();
        assertNotEquals("first", newToken);
        assertFalse(CallerModules.LIVE_TOKENS.containsKey(newToken));
        assertEquals(0L, load(rotated).getCredentialStatus());
    }

    @Test
    void tellsExpiryAndRenewability() {
        Oauth2Credentials credential = new Oauth2Credentials();
        // An access token expiring 300 seconds from now already counts as expired, while one an
        // hour away does not.
        credential.setAccessTokenExpirationTime(CallerModules.inSeconds(300));
        assertTrue(oauth.isCredentialExpired(credential));
        credential.setAccessTokenExpirationTime(CallerModules.inSeconds(3600));
        assertFalse(oauth.isCredentialExpired(credential));
        // A null expiry counts as expired and -1L does not. A credential with no refresh expiry
        // set is renewable, but one with -1L is not.
        assertTrue(oauth.isTokenExpired(null, 0L));
        assertFalse(oauth.isTokenExpired(-1L, 0L));
        assertTrue(oauth.isCredentialRenewable(credential));
        credential.setRefreshTokenExpirationTime(-1L);
        assertFalse(oauth.isCredentialRenewable(credential));
    }

    @Test
    void findsDuplicateClientLeavingOutGivenCredential() throws Exception {
        // Duplicates match on both client key and type. Passing the credential's own id leaves it
        // out, so an edit does not collide with itself.
        Long id = oauth.createNewCredentialEntry(new JSONObject().put("AUTH_CREDENTIAL_NAME", "o-dup").put("CLIENT_KEY", "dup-client").put("SECRET_KEY", "s"), -1L);
        assertTrue(oauth.isDuplicateCredential("dup-client", "OAUTH2", null));
        assertFalse(oauth.isDuplicateCredential("dup-client", "OAUTH2", id));
        assertFalse(oauth.isDuplicateCredential("dup-client", "BASIC", null));
    }
}
