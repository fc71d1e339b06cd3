/*
 * Holds the fields every stored credential shares, after the ADSAuthCredentials columns, and
 * leaves each subtype to supply its own values through credentialJson and its own authorization
 * token. credentialObject starts from the subtype's JSON and then adds the base fields, so a base
 * field overwrites any subtype key of the same name. hasExpiry and getExpiry answer false and null
 * unless a subtype overrides them.
 */
package com.calvodex.ads.fw.common.credentials;

import com.calvodex.ads.fw.common.credentials.handler.CredentialType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common fields of a credential of any type. Each type renders its own values in credentialJson.
 */
public abstract class BaseCredential {

    private Long authCredentialId;
    private String authCredName;
    private String description;
    private CredentialType credentialType;
    private String subType;
    private Long credentialStatus;
    // Credentials loaded from the database are not temporary.
    private Boolean isTempCred = Boolean.FALSE;

    /**
     * Must return a JSONObject that can still be changed, since credentialObject puts the base
     * fields into it.
     */
    public abstract JSONObject credentialJson(boolean hidePassword) throws JSONException;

    public abstract String getAuthorizationToken();

    /**
     * The credential's values with its id, name, description and status, under the
     * ADSAuthCredentials column names. Null fields are absent.
     */
    public JSONObject credentialObject(boolean hidePassword) throws JSONException {
        // org.json's put removes a key when it is given null, so a null base field also deletes
        // any same-named key the subtype wrote.
        JSONObject credentialObject = credentialJson(hidePassword);
        credentialObject.put(TableNameConstants.ADSAuthCredentials.AUTH_CREDENTIAL_ID, authCredentialId);
        credentialObject.put(TableNameConstants.ADSAuthCredentials.AUTH_CREDENTIAL_NAME, authCredName);
        credentialObject.put(TableNameConstants.ADSAuthCredentials.DESCRIPTION, description);
        credentialObject.put(TableNameConstants.ADSAuthCredentials.AUTH_CREDENTIAL_STATUS, credentialStatus);
        return credentialObject;
    }

    /**
     * The same JSON as credentialJson(true), with the password always hidden and none of the base
     * fields added.
     */
    public JSONObject getMinimalCredentialObject() {
        return credentialJson(true);
    }

    public boolean hasExpiry() {
        return false;
    }

    public Long getExpiry() {
        return null;
    }

    public Long getAuthCredentialId() {
        return authCredentialId;
    }

    public void setAuthCredentialId(Long authCredentialId) {
        this.authCredentialId = authCredentialId;
    }

    public String getAuthCredName() {
        return authCredName;
    }

    public void setAuthCredName(String authCredName) {
        this.authCredName = authCredName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public CredentialType getCredentialType() {
        return credentialType;
    }

    public void setCredentialType(CredentialType credentialType) {
        this.credentialType = credentialType;
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public Long getCredentialStatus() {
        return credentialStatus;
    }

    public void setCredentialStatus(Long credentialStatus) {
        this.credentialStatus = credentialStatus;
    }

    public boolean isTempCred() {
        return isTempCred;
    }

    /**
     * Must not be given null: isTempCred unboxes the field and would throw NullPointerException.
     */
    public void setIsTempCred(Boolean isTempCred) {
        this.isTempCred = isTempCred;
    }
}
