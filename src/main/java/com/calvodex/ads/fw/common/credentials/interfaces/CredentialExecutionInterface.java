package com.calvodex.ads.fw.common.credentials.interfaces;

import com.calvodex.ads.fw.common.credentials.types.BasicCredentials;
import com.calvodex.ads.fw.common.credentials.types.KeyBasedCredentials;
import com.calvodex.ads.fw.common.credentials.types.Oauth2Credentials;
import com.calvodex.ads.fw.common.util.HttpUtil;

import org.json.JSONObject;

/**
 * Every method takes the consumer instance as an Object, so an implementation must cast it to the
 * type it expects. The token renewal and auth-code methods can report failure inside the returned
 * JSON (error code and description) as well as by throwing, so callers must check both.
 */
public interface CredentialExecutionInterface {

    /**
     * Renew OAuth2 access token.
     *
     * @param consumerInstance
     * @param oauth2Credentials
     * @param consumerDetailsResult
     * @return JSON with access token or JSON with error code and error description.
     * @throws Exception
     */
    public JSONObject executeRenewOauthToken(Object consumerInstance, Oauth2Credentials oauth2Credentials, JSONObject consumerDetailsResult) throws Exception;

    /**
     * To validate OAuth2 credentials during credential modification.
     *
     * @param consumerInstance
     * @param user
     * @param consumerDetailsResult
     * @return HttpResult of the validation request.
     * @throws Exception
     */
    public HttpUtil.HttpResult validateOAuth2Credentials(Object consumerInstance, Oauth2Credentials user, JSONObject consumerDetailsResult) throws Exception;

    /**
     * Fetch token using authorization code.
     *
     * @param consumerDetailsResult
     * @return JSON with access and refresh token. Return JSON with error code and error description during failure.
     * @throws Exception
     */
    public JSONObject fetchTokenUsingAuthCode(JSONObject consumerDetailsResult) throws Exception;

    /**
     * To validate key credentials during credential modification.
     *
     * @param consumerInstance
     * @param user
     * @param consumerDetailsResult
     * @return HttpResult of the validation request.
     * @throws Exception
     */
    public HttpUtil.HttpResult validateKeyCredential(Object consumerInstance, KeyBasedCredentials user, JSONObject consumerDetailsResult) throws Exception;

    /**
     * To validate basic credentials during credential modification.
     *
     * @param consumerInstance
     * @param user
     * @param consumerDetailsResult
     * @return HttpResult of the validation request.
     * @throws Exception
     */
    public HttpUtil.HttpResult validateBasicCredential(Object consumerInstance, BasicCredentials user, JSONObject consumerDetailsResult) throws Exception;

    /**
     * Revoke the OAuth2 access token exchanged for this credential.
     *
     * @param consumerInstance
     * @param oauth2Credentials
     * @param consumerDetailsResult
     * @return HttpResult of the revoke request.
     * @throws Exception
     */
    public HttpUtil.HttpResult revokeOAuthToken(Object consumerInstance, Oauth2Credentials oauth2Credentials, JSONObject consumerDetailsResult) throws Exception;

    /**
     * To execute the TFA request for the credential.
     *
     * @param consumerInstance
     * @param consumerDetailsResult
     * @throws Exception
     */
    public HttpUtil.HttpResult executeCredentialTFARequest(Object consumerInstance, JSONObject consumerDetailsResult) throws Exception;

    /**
     * To verify TFA Authentication response received from client for the credential.
     *
     * @param consumerInstance
     * @param consumerDetailsResult
     * @return HttpResult of the verification request.
     * @throws Exception
     */
    public HttpUtil.HttpResult validateTFAResponseForCredential(Object consumerInstance, JSONObject consumerDetailsResult) throws Exception;

    /**
     * To initialize a job for rotating Credentials.
     *
     * @param productId
     */
    public void initProductCredentialSchedule(Long productId);

    /**
     * Unlike initProductCredentialSchedule, this takes no product id.
     */
    public void addCredentialRotationJob();
}
