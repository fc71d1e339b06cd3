package com.calvodex.ads.fw.common.util;

import org.json.JSONObject;

public class HttpUtil {

    /**
     * The status code and body of an HTTP response, made by the caller's
     * CredentialExecutionInterface.
     */
    public static class HttpResult {

        private final int statusCode;
        private final String content;

        public HttpResult(int statusCode, String content) {
            this.statusCode = statusCode;
            this.content = content;
        }

        /**
         * True for a 2xx status code.
         */
        public boolean isSuccess() {
            return statusCode >= 200 && statusCode < 300;
        }

        public JSONObject getContentAsJSONObject() {
            return new JSONObject(content);
        }
    }
}
