/*
 * Stores pending TFA request data as rows of the ADSCredentialTFABuffer table and moves values
 * between server responses and requests. createTFABuffer inserts a row holding credential
 * properties as JSON text with status 0 and returns its generated id. getTFABuffer and
 * getTFAVerificationStatus read that row back by id, and the clearBuffer overloads delete rows by
 * id or by finished status. Phase objects with PATH, KEY and TRANSFORM_KEY drive
 * processServerResponse, which copies one value out of a response into the outgoing request.
 */
package com.calvodex.ads.fw.common.credentials.tfa;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.db.DBHandler;
import com.calvodex.ads.fw.common.db.DBUtil;
import com.calvodex.ads.fw.common.util.JSONUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADSCredentialTFAHandler {

    private static final Logger LOGGER = Logger.getLogger(ADSCredentialTFAHandler.class.getName());
    /**
     * Only these two keys are removed by clearSecureKeys(JSONObject); any other sensitive key
     * needs the single-key overload.
     */
    private static final String[] SECURE_KEYS = {"USERNAME", "PASSWORD"};

    /**
     * Any failure is logged and reported as -1L instead of thrown, so callers must check for -1.
     */
    public static Long createTFABuffer(JSONObject credentialProps) {
        try {
            DataObject tfaBufferDO = new WritableDataObject();
            Row tfaBufferRow = new Row("ADSCredentialTFABuffer");
            tfaBufferRow.set("TFA_PROPS", credentialProps.toString());
            tfaBufferRow.set("TFA_REQUEST_STATUS", 0);
            tfaBufferDO.addRow(tfaBufferRow);
            // The generated TFA_BUFFER_ID is read from the DataObject returned by add, not from
            // the one built above.
            tfaBufferDO = DBHandler.getPersistenceObject().add(tfaBufferDO);
            return (Long) tfaBufferDO.getRow("ADSCredentialTFABuffer").get("TFA_BUFFER_ID");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred while adding tfaBufferRow :: " + e.getMessage(), e);
        }
        return -1L;
    }

    /**
     * For example, PATH "data.user", KEY "id" and TRANSFORM_KEY "userId" put response.data.user.id
     * into request as userId. org.json's put removes the key when given null, so a null lookup
     * leaves request without it.
     */
    public static void processServerResponse(JSONObject response, JSONObject phaseObject, JSONObject request) {
        Object paramValue = getValueFromPath(response, phaseObject.getString("PATH"), phaseObject.getString("KEY"));
        request.put(phaseObject.getString("TRANSFORM_KEY"), paramValue);
    }

    public static Object getValueFromPath(JSONObject response, String path, String key) {
        // A dotted path such as "data.user" becomes the segments "data" and "user", walked in
        // order.
        String[] subPathArray = path.split("\\.");
        Object targetObject = response;
        for (String subPath : subPathArray) {
            // JSONObject.get throws JSONException for a missing segment, so a wrong path fails
            // rather than returning null.
            if (JSONUtil.isJSONValid(targetObject.toString())) {
                targetObject = ((JSONObject) targetObject).get(subPath);
            }
        }
        // Null comes back only when the final value is not JSON text, for example a path ending at
        // a plain string.
        if (JSONUtil.isJSONValid(targetObject.toString())) {
            return ((JSONObject) targetObject).get(key);
        }
        return null;
    }

    /**
     * Any read or conversion failure is logged and returns null.
     */
    public static JSONObject getTFABuffer(Long bufferId) {
        try {
            Row tfaBufferRow = DBUtil.getRowFromTable("ADSCredentialTFABuffer", "TFA_BUFFER_ID", bufferId);
            return JSONUtil.rowToJSON(tfaBufferRow);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred while getting TFA Buffer row for :: " + bufferId + " :: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Only error_description marks a failure, and its text becomes the exception message.
     */
    public static void checkForError(JSONObject response) throws Exception {
        if (response.has("error_description")) {
            throw new Exception(response.getString("error_description"));
        }
    }

    /**
     * Deletes the buffer row before rethrowing the same exception, so a failed response leaves no
     * stored properties.
     */
    public static void checkForError(JSONObject response, Long bufferId) throws Exception {
        try {
            checkForError(response);
        } catch (Exception e) {
            clearBuffer(bufferId);
            throw e;
        }
    }

    /**
     * Deletes every row whose status is FAILURE or SUCCESS and leaves rows in any other status;
     * errors are only logged.
     */
    public static void clearBuffer() {
        try {
            Criteria bufferClearCriteria = new Criteria(Column.getColumn("ADSCredentialTFABuffer", "TFA_REQUEST_STATUS")
                    , new Integer[]{ADSCredentialTFAConstants.ADSTFAStatus.FAILURE.getTfaStatus(), ADSCredentialTFAConstants.ADSTFAStatus.SUCCESS.getTfaStatus()}, QueryConstants.IN);
            DBHandler.getPersistenceObject().delete(bufferClearCriteria);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred while clearing TFA Buffer :: " + e.getMessage(), e);
        }
    }

    /**
     * Errors are logged and swallowed, so checkForError still rethrows its original exception.
     */
    public static void clearBuffer(Long bufferId) {
        try {
            Criteria bufferClearCriteria = new Criteria(Column.getColumn("ADSCredentialTFABuffer", "TFA_BUFFER_ID")
                    , bufferId, QueryConstants.EQUAL);
            DBHandler.getPersistenceObject().delete(bufferClearCriteria);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception Occurred while clearing TFA Buffer :: " + e.getMessage(), e);
        }
    }

    /**
     * Mutates the caller's object in place.
     */
    public static void clearSecureKeys(JSONObject bufferData) {
        for (String secureKey : SECURE_KEYS) {
            if (bufferData.has(secureKey)) {
                bufferData.remove(secureKey);
            }
        }
    }

    public static void clearSecureKeys(JSONObject bufferData, String key) {
        bufferData.remove(key);
    }

    /**
     * Removes the value processServerResponse wrote for this phase.
     */
    public static void clearPhaseKeys(JSONObject bufferData, JSONObject phaseObject) {
        bufferData.remove(phaseObject.getString("TRANSFORM_KEY"));
    }

    /**
     * An unreadable row yields an empty object, so callers cannot tell a missing row from a failed
     * read.
     */
    public static JSONObject getTFAVerificationStatus(Long tfaBufferId) {
        JSONObject tfaVerificationStatus = new JSONObject();
        JSONObject tfaBuffer = getTFABuffer(tfaBufferId);
        if (tfaBuffer != null) {
            tfaVerificationStatus.put("TFA_REQUEST_STATUS", tfaBuffer.get("TFA_REQUEST_STATUS"));
            tfaVerificationStatus.put("TFA_REQUEST_RESULT", tfaBuffer.get("TFA_REQUEST_RESULT"));
        }
        return tfaVerificationStatus;
    }
}
