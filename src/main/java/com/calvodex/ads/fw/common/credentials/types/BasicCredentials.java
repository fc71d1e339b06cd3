/*
 * Username and password credential: credentialJson emits TYPE "BASIC", the username and the
 * password, and getAuthorizationToken joins them as "username:password".
 */
package com.calvodex.ads.fw.common.credentials.types;

import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicCredentials extends BaseCredential {

    public static final String DEFAULT_TYPE = "BASIC";

    private String username;
    private String password;

    public String getUserName() {
        return username;
    }

    /**
     * Surrounding whitespace is trimmed, so " admin " becomes "admin"; the password is never
     * trimmed.
     */
    public void setUserName(String username) {
        if (username != null) {
            this.username = username.trim();
        } else {
            this.username = null;
        }
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public JSONObject credentialJson(boolean hidePassword) throws JSONException {
        JSONObject credentialJson = new JSONObject();
        credentialJson.put("TYPE", DEFAULT_TYPE);
        credentialJson.put("USERNAME", JSONUtil.checkAndGetJSONNull(username));
        // When hidden, PASSWORD is still present but set to JSON null rather than left out.
        if (!hidePassword) {
            credentialJson.put("PASSWORD", JSONUtil.checkAndGetJSONNull(password));
        } else {
            credentialJson.put("PASSWORD", JSONObject.NULL);
        }
        return credentialJson;
    }

    @Override
    public String getAuthorizationToken() {
        JSONObject basicCredentialObject = credentialObject(false);
        // Example: "admin" and "pw" give "admin:pw". Under org.json optString, a missing or
        // JSON-null PASSWORD gives "*", and a missing USERNAME gives an empty string.
        return basicCredentialObject.optString("USERNAME")  + ":" + basicCredentialObject.optString("PASSWORD", "*");
    }
}
