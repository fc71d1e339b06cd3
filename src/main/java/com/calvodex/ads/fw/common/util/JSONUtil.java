package com.calvodex.ads.fw.common.util;

import com.adventnet.persistence.Row;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

    /**
     * JSONObject.NULL for null, so that the key stays in the JSON.
     */
    public static Object checkAndGetJSONNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    /**
     * True when value is a JSON object.
     */
    public static boolean isJSONValid(String value) {
        try {
            new JSONObject(value);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * The row's columns and values; null values are JSONObject.NULL.
     */
    public static JSONObject rowToJSON(Row row) {
        JSONObject rowJSON = new JSONObject();
        for (String column : row.getColumns()) {
            rowJSON.put(column, checkAndGetJSONNull(row.get(column)));
        }
        return rowJSON;
    }

    /**
     * Copies the keys of from into into; a key into already has is replaced only when overwrite
     * is true.
     */
    public static JSONObject mergeJSON(JSONObject from, JSONObject into, boolean overwrite) {
        for (String key : from.keySet()) {
            if (overwrite || !into.has(key)) {
                into.put(key, from.get(key));
            }
        }
        return into;
    }
}
