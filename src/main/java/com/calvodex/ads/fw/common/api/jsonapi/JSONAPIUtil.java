package com.calvodex.ads.fw.common.api.jsonapi;

import org.json.JSONObject;

public class JSONAPIUtil {

    /**
     * A JSON:API error object whose code is messageKey.
     */
    public static JSONObject getErrorObject(String messageKey) {
        return new JSONObject().put("code", messageKey);
    }
}
