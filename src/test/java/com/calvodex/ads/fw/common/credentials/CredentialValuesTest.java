/*
 * Checks in one test how the basic, key-based and OAuth2 credential types build an authorization
 * token and turn their fields into JSON. The boolean passed to credentialJson hides or shows
 * secrets, and the OAuth2 type reports its expiry from the refresh-token expiration time.
 */
package com.calvodex.ads.fw.common.credentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ads.fw.common.credentials.types.BasicCredentials;
import com.calvodex.ads.fw.common.credentials.types.KeyBasedCredentials;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CredentialValuesTest {

    @Test
    void rendersEachTypeShownAndHidden() {
        BasicCredentials basic = new BasicCredentials();
        basic.setUserName(" admin ");
        basic.setPassword("pw");
        basic.setAuthCredName("mail");
        // The user name was set with spaces on both sides. It is expected trimmed both in the
        // "user:password" token and in credentialObject below.
        assertEquals("admin:pw", basic.getAuthorizationToken());
        assertEquals("pw", basic.credentialJson(false).get("PASSWORD"));
        // When hidden, the basic type keeps the PASSWORD key with JSONObject.NULL as its value.
        // The key-based and OAuth2 types below drop their secret key from the JSON entirely.
        assertEquals(JSONObject.NULL, basic.credentialJson(true).get("PASSWORD"));
        JSONObject basicObject = basic.credentialObject(true);
        assertEquals("admin", basicObject.get("USERNAME"));
        assertEquals("mail", basicObject.get("AUTH_CREDENTIAL_NAME"));
        basic.setPassword(null);
        // A null password does not break the token: it is rendered as "*" after the colon.
        assertEquals("admin:*", basic.getAuthorizationToken());
        assertFalse(basic.hasExpiry());

        KeyBasedCredentials key = new KeyBasedCredentials();
        key.setAuthToken("k-1");
        assertEquals("k-1", key.getAuthorizationToken());
        assertEquals("k-1", key.credentialJson(false).get("AUTH_TOKEN"));
        assertFalse(key.credentialJson(true).has("AUTH_TOKEN"));
        assertEquals("KEY_BASED", key.getMinimalCredentialObject().get("TYPE"));

        Oauth2Credentials oauth = new Oauth2Credentials();
        oauth.setClientKey("client");
        oauth.setSecretKey("secret");
        oauth.setAccessToken("access");
        JSONObject hidden = oauth.credentialJson(true);
        assertEquals("client", hidden.get("ACCESS_KEY"));
        assertEquals("access", hidden.get("ACCESS_TOKEN"));
        assertFalse(hidden.has("SECRET_KEY"));
        assertEquals("secret", oauth.credentialJson(false).get("SECRET_KEY"));
        assertEquals("access", oauth.getAuthorizationToken());
        // The minimal object carries CLIENT_KEY only when the credential is marked custom, so the
        // same credential is checked with the flag off and then on.
        oauth.setIsCustomCredential(false);
        assertFalse(oauth.getMinimalCredentialObject().has("CLIENT_KEY"));
        oauth.setIsCustomCredential(true);
        assertEquals("client", oauth.getMinimalCredentialObject().get("CLIENT_KEY"));
        assertFalse(oauth.hasExpiry());
        // hasExpiry turns true only once a refresh-token expiration time is set, and getExpiry
        // returns that same value.
        oauth.setRefreshTokenExpirationTime(1700000000L);
        assertTrue(oauth.hasExpiry());
        assertEquals(1700000000L, oauth.getExpiry());
    }
}
