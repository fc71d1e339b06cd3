/*
 * OAuth2 credential holding client key and secret, access and refresh tokens with expiry times,
 * scope, username, password, a client-details id and a custom flag. credentialJson gives a broad
 * view that includes PASSWORD and SECRET_KEY only when not hidden, and getMinimalCredentialObject
 * gives a reduced one. The access token is the authorization token, while the refresh-token expiry
 * drives hasExpiry and getExpiry.
 */
package com.calvodex.ads.fw.common.credentials.types;

import com.calvodex.ads.fw.common.credentials.BaseCredential;

import org.json.JSONException;
import org.json.JSONObject;

public class Oauth2Credentials extends BaseCredential {

    public static final String DEFAULT_TYPE = "OAUTH2";

    /**
     * These fields are protected, so subclasses can read them directly.
     */
    protected Long oauthClientDetailsId;
    protected String clientKey, secretKey, accessToken, refreshToken, scope, username, password;
    protected Long accessTokenExpirationTime;
    protected Long refreshTokenExpirationTime;
    /**
     * Must be set before getMinimalCredentialObject is called, because that method unboxes it in a
     * condition.
     */
    protected Boolean isCustomCredential;

    public String getClientKey() {
        return clientKey;
    }

    public void setClientKey(String clientKey) {
        this.clientKey = clientKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public Long getAccessTokenExpirationTime() {
        return accessTokenExpirationTime;
    }

    public void setAccessTokenExpirationTime(Long accessTokenExpirationTime) {
        this.accessTokenExpirationTime = accessTokenExpirationTime;
    }

    public Long getRefreshTokenExpirationTime() {
        return refreshTokenExpirationTime;
    }

    public void setRefreshTokenExpirationTime(Long refreshTokenExpirationTime) {
        this.refreshTokenExpirationTime = refreshTokenExpirationTime;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public String getScope() {
        return scope;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setOauthClientDetailsId(Long oauthClientDetailsId) {
        this.oauthClientDetailsId = oauthClientDetailsId;
    }

    public Long getOauthClientDetailsId() {
        return oauthClientDetailsId;
    }

    public void setIsCustomCredential(Boolean isCustomCredential) {
        this.isCustomCredential = isCustomCredential;
    }

    public Boolean getIsCustomCredential() {
        return isCustomCredential;
    }

    @Override
    public JSONObject credentialJson(boolean hideSecureParams) throws JSONException {
        // org.json's put drops null values, so unset fields produce no key. Scope, refresh-token
        // expiry and client-details id are never included.
        JSONObject credentialJson = new JSONObject();
        credentialJson.put("TYPE", DEFAULT_TYPE);
        credentialJson.put("CLIENT_KEY", getClientKey());
        credentialJson.put("USERNAME", getUsername());
        // ACCESS_KEY repeats the client key stored under CLIENT_KEY.
        credentialJson.put("ACCESS_KEY", getClientKey());
        credentialJson.put("ACCESS_TOKEN", getAccessToken());
        credentialJson.put("ACCESS_TOKEN_EXPIRATION_TIME", getAccessTokenExpirationTime());
        credentialJson.put("REFRESH_TOKEN", getRefreshToken());
        if (!hideSecureParams) {
            credentialJson.put("PASSWORD", getPassword());
            credentialJson.put("SECRET_KEY", getSecretKey());
        }
        return credentialJson;
    }

    @Override
    public JSONObject getMinimalCredentialObject() {
        // Tokens, secrets and expiry times are never included; for non-custom credentials only
        // TYPE and USERNAME are written.
        JSONObject credentialJson = new JSONObject();
        credentialJson.put("TYPE", DEFAULT_TYPE);
        if (getIsCustomCredential()) {
            credentialJson.put("CLIENT_KEY", getClientKey());
            credentialJson.put("ACCESS_KEY", getClientKey());
        }
        credentialJson.put("USERNAME", username);
        return credentialJson;
    }

    @Override
    public String getAuthorizationToken() {
        return getAccessToken();
    }

    /**
     * Expiry follows the refresh token, not the access token: once a refresh expiration time is
     * set, this returns true.
     */
    @Override
    public boolean hasExpiry() {
        return getRefreshTokenExpirationTime() != null;
    }

    /**
     * Returns null exactly when hasExpiry returns false.
     */
    @Override
    public Long getExpiry() {
        return getRefreshTokenExpirationTime();
    }
}
