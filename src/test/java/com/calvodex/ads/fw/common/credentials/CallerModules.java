/*
 * Plays the caller's side of the library in memory for the tests. It has a consumer class
 * registered by name in ADSCredentialConsumers, and an execution class that answers validation,
 * renewal, code exchange and revocation as a small OAuth provider would. The provider's state
 * lives in the static CODES and LIVE_TOKENS maps, which all tests share: issueToken adds tokens,
 * fetchTokenUsingAuthCode spends codes, and revocation removes tokens. Two-factor calls throw.
 */
package com.calvodex.ads.fw.common.credentials;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.credentials.interfaces.CredentialConsumerInterface;
import com.calvodex.ads.fw.common.credentials.interfaces.CredentialExecutionInterface;
import com.calvodex.ads.fw.common.credentials.types.BasicCredentials;
import com.calvodex.ads.fw.common.credentials.types.KeyBasedCredentials;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.HttpUtil;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The modules a caller of the library brings: a consumer registered in ADSCredentialConsumers and
 * the execution named in objectfactory.properties, here backed by a small in-memory OAuth provider.
 * Each answers from its input.
 */
public class CallerModules {

    /**
     * registerConsumer stores this name, and tests pass it to validation to reach Consumer.
     */
    public static final String CONSUMER = "test-consumer";
    /** Authorization codes the provider will exchange, to the scope each grants. */
    public static final Map<String, String> CODES = new HashMap<>();
    /** Tokens the provider issued and has not revoked, to their scope. */
    public static final Map<String, String> LIVE_TOKENS = new HashMap<>();
    /**
     * Goes up by one on each addCredentialRotationJob call and is never reset here.
     */
    public static int rotationJobs = 0;

    /** Adds a row of the caller's data, given as column, value, column, value...; its generated key is set on it. */
    public static Row insert(String table, Object... columnsAndValues) throws Exception {
        Row row = new Row(table);
        // Reads the arguments in pairs, so their count must be even. For example ("A", 1, "B", 2)
        // sets A to 1 and B to 2, while an odd count throws ArrayIndexOutOfBoundsException at the
        // last name.
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
        }
        DataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        DBHandler.getPersistenceObject().add(dataObject);
        return row;
    }

    public static void registerConsumer() throws Exception {
        // Inserts only when no row has this name, so calling it more than once adds no duplicates.
        if (DBUtil.getRowFromTable("ADSCredentialConsumers", "CONSUMER_NAME", CONSUMER) == null) {
            // CredentialHandler.getConsumerImpl loads this class name by reflection, which needs
            // Consumer to be a static nested class with a no-argument constructor.
            insert("ADSCredentialConsumers", "CONSUMER_NAME", CONSUMER, "CONSUMER_CREDENTIAL_IMPL", Consumer.class.getName());
        }
    }

    /** A token "header.payload.signature" whose payload carries exp and scope, recorded as live. */
    public static String issueToken(long exp, String scope) {
        // The random jti keeps tokens issued with the same exp and scope from being equal keys in
        // LIVE_TOKENS.
        String payload = new JSONObject().put("exp", exp).put("scope", scope).put("jti", UUID.randomUUID().toString()).toString();
        String token = "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".s";
        LIVE_TOKENS.put(token, scope);
        return token;
    }

    public static long inSeconds(long seconds) {
        // Gives epoch seconds plus the offset, with the milliseconds cut off; at 5500 ms,
        // inSeconds(10) gives 15.
        return System.currentTimeMillis() / 1000 + seconds;
    }

    private static HttpUtil.HttpResult result(boolean success) {
        // A pass is 200 and a fail is 401, so HttpResult.isSuccess tells them apart; the body is
        // an empty JSON object.
        return new HttpUtil.HttpResult(success ? 200 : 401, "{}");
    }

    /**
     * getConsumerDetailsForCredential builds details that name only the consumer; every other
     * method returns the details it is given unchanged.
     */
    public static class Consumer implements CredentialConsumerInterface {

        @Override
        public JSONObject getConsumerDetailsForCredential(BaseCredential baseCredential) {
            return new JSONObject().put("CONSUMER", CONSUMER);
        }

        @Override
        public Object renewOAuthAccessToken(JSONObject consumerDetails, Oauth2Credentials oauth2Credentials) {
            return consumerDetails;
        }

        @Override
        public Object validateOauthCredentialDetails(JSONObject consumerDetails, Oauth2Credentials oauth2Credentials) {
            return consumerDetails;
        }

        @Override
        public Object validateKeyCredentialDetails(JSONObject consumerDetails, KeyBasedCredentials keyBasedCredentials) {
            return consumerDetails;
        }

        @Override
        public Object validateBasicCredentialDetails(JSONObject consumerDetails, BasicCredentials basicCredentials) {
            return consumerDetails;
        }

        @Override
        public Object getTokenRevokeDetails(JSONObject consumerDetails, Oauth2Credentials oauth2Credentials) {
            return consumerDetails;
        }

        @Override
        public Object getTFARequestDetails(JSONObject consumerDetails) {
            return consumerDetails;
        }

        @Override
        public Object getTFAExchangeRequestDetails(JSONObject consumerDetails) {
            return consumerDetails;
        }
    }

    public static class Execution implements CredentialExecutionInterface {

        /** A new access token for a live refresh token, or the provider's error. */
        @Override
        public JSONObject executeRenewOauthToken(Object consumerInstance, Oauth2Credentials credentials, JSONObject details) {
            // Only a refresh token still in LIVE_TOKENS can renew. The new access token keeps its
            // scope, and the refresh token stays live.
            String scope = LIVE_TOKENS.get(credentials.getRefreshToken());
            if (scope == null) {
                return new JSONObject().put("error", "invalid_grant");
            }
            return new JSONObject().put("access_token", issueToken(inSeconds(3600), scope));
        }

        /** Succeeds when the access token is live and grants the REQUIRED_SCOPE of the details. */
        @Override
        public HttpUtil.HttpResult validateOAuth2Credentials(Object consumerInstance, Oauth2Credentials user, JSONObject details) {
            String scope = LIVE_TOKENS.get(user.getAccessToken());
            // The test is substring containment: scope "read write" with REQUIRED_SCOPE "write"
            // passes. optString gives an empty string when the key is absent, and every string
            // contains it, so any live token then passes.
            return result(scope != null && scope.contains(details.optString("REQUIRED_SCOPE")));
        }

        /** Exchanges a known code of the client "client-1" for access and refresh tokens. */
        @Override
        public JSONObject fetchTokenUsingAuthCode(JSONObject details) {
            // remove spends the code before the client is checked, so each code works at most
            // once, even for the wrong client.
            String scope = CODES.remove(details.getString("CODE"));
            if (scope == null || !"client-1".equals(details.optString("CLIENT_KEY"))) {
                return new JSONObject().put("error", new JSONObject().put("code", "invalid_grant"));
            }
            // The access token lasts an hour and the refresh token a day, both with the code's
            // scope.
            return new JSONObject().put("access_token", issueToken(inSeconds(3600), scope))
                    .put("refresh_token", issueToken(inSeconds(86400), scope));
        }

        @Override
        public HttpUtil.HttpResult validateKeyCredential(Object consumerInstance, KeyBasedCredentials user, JSONObject details) {
            // optString gives an empty string when ACCEPTED_TOKEN is missing, so then only an
            // empty token matches.
            return result(user.getAuthToken().equals(details.optString("ACCEPTED_TOKEN")));
        }

        @Override
        public HttpUtil.HttpResult validateBasicCredential(Object consumerInstance, BasicCredentials user, JSONObject details) {
            return result(user.getPassword().equals(details.optString("ACCEPTED_PASSWORD")));
        }

        /** Revokes a live access token; an unknown one fails. */
        @Override
        public HttpUtil.HttpResult revokeOAuthToken(Object consumerInstance, Oauth2Credentials credentials, JSONObject details) {
            // remove makes revocation one-time: revoking the same token again fails with 401.
            return result(LIVE_TOKENS.remove(credentials.getAccessToken()) != null);
        }

        @Override
        public HttpUtil.HttpResult executeCredentialTFARequest(Object consumerInstance, JSONObject details) {
            // This provider has no two-factor support; calling either method throws.
            throw new UnsupportedOperationException();
        }

        @Override
        public HttpUtil.HttpResult validateTFAResponseForCredential(Object consumerInstance, JSONObject details) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void initProductCredentialSchedule(Long productId) {
        }

        @Override
        public void addCredentialRotationJob() {
            rotationJobs++;
        }
    }
}
