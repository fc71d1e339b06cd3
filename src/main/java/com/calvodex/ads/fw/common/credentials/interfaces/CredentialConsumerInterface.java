package com.calvodex.ads.fw.common.credentials.interfaces;

import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.credentials.types.BasicCredentials;
import com.calvodex.ads.fw.common.credentials.types.KeyBasedCredentials;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;

import org.json.JSONObject;

/**
 * One implementation per credential consumer. The results are typed as Object, so each consumer
 * chooses their shape, and callers must know the concrete type to use them. The two TFA methods
 * receive only the consumer details, so everything they need has to be carried in that JSON.
 */
public interface CredentialConsumerInterface {

    /**
     * Return consumer details to validate the credential.
     *
     * @param baseCredential
     * @return JSONObject - Consumer Details
     * @throws Exception
     */
    public JSONObject getConsumerDetailsForCredential(BaseCredential baseCredential) throws Exception;

    /**
     * Renew access token for OAuth2 credentials.
     *
     * @param consumerDetails
     * @param oauth2Credentials
     * @return Result to store renewed credential.
     * @throws Exception
     */
    public Object renewOAuthAccessToken(JSONObject consumerDetails, Oauth2Credentials oauth2Credentials) throws Exception;

    /**
     * Validate new credentials if any OAuth2 credential changes happen.
     *
     * @param consumerDetails
     * @param oauth2Credentials
     * @return Result to make sure new credentials validity.
     * @throws Exception
     */
    public Object validateOauthCredentialDetails(JSONObject consumerDetails, Oauth2Credentials oauth2Credentials) throws Exception;

    /**
     * Validate new credentials if any key credential changes happen.
     *
     * @param consumerDetails
     * @param keyBasedCredentials
     * @return Result to make sure new credentials validity.
     * @throws Exception
     */
    public Object validateKeyCredentialDetails(JSONObject consumerDetails, KeyBasedCredentials keyBasedCredentials) throws Exception;

    /**
     * Validate new credentials if any basic credential changes happen.
     *
     * @param consumerDetails
     * @param basicCredentials
     * @return Result to make sure new credentials validity.
     * @throws Exception
     */
    public Object validateBasicCredentialDetails(JSONObject consumerDetails, BasicCredentials basicCredentials) throws Exception;

    /**
     * Return revoke details for the OAuth2.0 credential.
     *
     * @param consumerDetails
     * @param oauth2Credentials
     * @return Result to revoke token.
     * @throws Exception
     */
    public Object getTokenRevokeDetails(JSONObject consumerDetails, Oauth2Credentials oauth2Credentials) throws Exception;

    /**
     * Return TFARequest details for the credential.
     *
     * @param consumerDetails
     * @return Result to get TFA client for the credential.
     * @throws Exception
     */
    public Object getTFARequestDetails(JSONObject consumerDetails) throws Exception;


    /**
     * Return TFAExchangeRequestDetails for the credential.
     *
     * @param consumerDetails
     * @return Result to add tfa client for this credential.
     * @throws Exception
     */
    public Object getTFAExchangeRequestDetails(JSONObject consumerDetails) throws Exception;
}
