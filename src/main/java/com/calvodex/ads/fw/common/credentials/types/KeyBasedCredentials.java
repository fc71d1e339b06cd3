/*
 * Single-token credential whose token serves unchanged as the authorization token, exposed in JSON
 * only when not hidden.
 */
package com.calvodex.ads.fw.common.credentials.types;

import com.calvodex.ads.fw.common.credentials.BaseCredential;

import org.json.JSONException;
import org.json.JSONObject;

public class KeyBasedCredentials extends BaseCredential {

    private String authToken;
    private static final String DEFAULT_TYPE = "KEY_BASED";

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    /**
     * When hidden, AUTH_TOKEN is left out entirely, unlike BasicCredentials. org.json's put drops
     * null values, so a null token is also omitted.
     */
    @Override
    public JSONObject credentialJson(boolean hidePassword) throws JSONException {
        JSONObject credentialJson = new JSONObject();
        credentialJson.put("TYPE", DEFAULT_TYPE);
        if (!hidePassword) {
            credentialJson.put("AUTH_TOKEN", getAuthToken());
        }
        return credentialJson;
    }

    @Override
    public String getAuthorizationToken() {
        return getAuthToken();
    }
}
