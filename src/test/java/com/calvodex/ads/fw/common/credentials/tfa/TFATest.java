/*
 * Tests two-factor support in three parts. First, how a TFA type reads its name and implementation
 * from its row and parses a phase expression, including after serialization. Second, how buffer
 * rows are created, marked, read and cleared. Third, helpers that copy a value from a server
 * response into the next request and strip keys from it. EXPRESSION and setStatus are shared by
 * the tests.
 */
package com.calvodex.ads.fw.common.credentials.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.CallerModules;
import com.calvodex.ads.fw.common.db.DBUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TFATest {

    /**
     * Each brace group is phase:path:key:transformKey. Phase 1 becomes TFA_REQUEST with PATH
     * "data.user", key "id" and TRANSFORM_KEY "CLIENT_ID"; phase 2 becomes TFA_EXCHANGE with KEY
     * "token".
     */
    static final String EXPRESSION = "{1:data.user:id:CLIENT_ID},{2:result:token:TFA_TOKEN}";

    static void setStatus(Long bufferId, int status, String result) throws Exception {
        // Writes status and result straight into the buffer row matched by TFA_BUFFER_ID, standing
        // in for whatever completes the verification.
        DBUtil.updateRow("ADSCredentialTFABuffer", new Criteria(Column.getColumn("ADSCredentialTFABuffer", "TFA_BUFFER_ID"), bufferId, QueryConstants.EQUAL),
                new JSONObject().put("TFA_REQUEST_STATUS", status).put("TFA_REQUEST_RESULT", result));
    }

    @Test
    void describesStoredTFAType() throws Exception {
        Long tfaId = (Long) CallerModules.insert("ADSCredentialTFAVerification", "TFA_AUTH_NAME", "SMS", "TFA_AUTH_IMPL", "com.example.SmsVerifier")
                .get("TFA_AUTH_ID");

        // The type can be built from an id, which it resolves to the stored name and
        // implementation, or from an already loaded Row.
        ADSCredentialTFAType type = new ADSCredentialTFAType(tfaId, EXPRESSION);
        assertEquals(tfaId, type.getTFAId());
        assertEquals("SMS", type.getTFATypeName());
        assertEquals("com.example.SmsVerifier", type.getTFAVerifierImpl());
        JSONObject request = type.getParsedPhaseExpression().getJSONObject("TFA_REQUEST");
        assertEquals("data.user", request.get("PATH"));
        assertEquals("CLIENT_ID", request.get("TRANSFORM_KEY"));
        assertEquals("token", type.getParsedPhaseExpression().getJSONObject("TFA_EXCHANGE").get("KEY"));
        // Serializing and reading the type back must keep the parsed phase expression intact.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(type);
        }
        ADSCredentialTFAType copy = (ADSCredentialTFAType) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("CLIENT_ID", copy.getParsedPhaseExpression().getJSONObject("TFA_REQUEST").get("TRANSFORM_KEY"));

        Row stored = DBUtil.getRowFromTable("ADSCredentialTFAVerification", "TFA_AUTH_ID", tfaId);
        assertEquals("SMS", new ADSCredentialTFAType(stored, EXPRESSION).getTFATypeName());
        // A null expression gives no parsed expression. A group with only three parts, or an
        // unknown phase such as 7, throws.
        assertNull(new ADSCredentialTFAType(stored, null).getParsedPhaseExpression());
        assertThrows(RuntimeException.class, () -> new ADSCredentialTFAType(stored, "{1:data.user:id}"));
        assertThrows(RuntimeException.class, () -> new ADSCredentialTFAType(tfaId, "{7:data.user:id:CLIENT_ID}"));
    }

    @Test
    void keepsTFABuffers() throws Exception {
        // A new buffer stores its props as a JSON string in TFA_PROPS and starts with status 0.
        Long pending = ADSCredentialTFAHandler.createTFABuffer(new JSONObject().put("USERNAME", "u"));
        assertEquals("u", new JSONObject(ADSCredentialTFAHandler.getTFABuffer(pending).getString("TFA_PROPS")).get("USERNAME"));
        assertEquals(0, ADSCredentialTFAHandler.getTFAVerificationStatus(pending).get("TFA_REQUEST_STATUS"));

        Long succeeded = ADSCredentialTFAHandler.createTFABuffer(new JSONObject());
        setStatus(succeeded, ADSCredentialTFAConstants.ADSTFAStatus.SUCCESS.getTfaStatus(), "verified");
        JSONObject status = ADSCredentialTFAHandler.getTFAVerificationStatus(succeeded);
        assertEquals(ADSCredentialTFAConstants.ADSTFAStatus.SUCCESS.getTfaStatus(), status.get("TFA_REQUEST_STATUS"));
        assertEquals("verified", status.get("TFA_REQUEST_RESULT"));
        Long failed = ADSCredentialTFAHandler.createTFABuffer(new JSONObject());
        setStatus(failed, ADSCredentialTFAConstants.ADSTFAStatus.FAILURE.getTfaStatus(), "rejected");

        // The no-argument clearBuffer removes finished buffers, both succeeded and failed, and
        // keeps the pending one.
        ADSCredentialTFAHandler.clearBuffer();
        assertNotNull(ADSCredentialTFAHandler.getTFABuffer(pending));
        assertNull(ADSCredentialTFAHandler.getTFABuffer(succeeded));
        assertNull(ADSCredentialTFAHandler.getTFABuffer(failed));

        // With a buffer id, a response without error_description changes nothing. One with it
        // throws with that text as the message and deletes the buffer.
        ADSCredentialTFAHandler.checkForError(new JSONObject().put("result", "ok"), pending);
        assertNotNull(ADSCredentialTFAHandler.getTFABuffer(pending));
        Exception error = assertThrows(Exception.class,
                () -> ADSCredentialTFAHandler.checkForError(new JSONObject().put("error_description", "code expired"), pending));
        assertEquals("code expired", error.getMessage());
        assertNull(ADSCredentialTFAHandler.getTFABuffer(pending));

        Long cleared = ADSCredentialTFAHandler.createTFABuffer(new JSONObject());
        ADSCredentialTFAHandler.clearBuffer(cleared);
        assertNull(ADSCredentialTFAHandler.getTFABuffer(cleared));
    }

    @Test
    void carriesResponseValueIntoNextRequest() throws Exception {
        // A Row with only TFA_AUTH_ID set is enough to parse the expression.
        Row typeRow = new Row("ADSCredentialTFAVerification");
        typeRow.set("TFA_AUTH_ID", 1L);
        JSONObject phase = new ADSCredentialTFAType(typeRow, EXPRESSION).getParsedPhaseExpression().getJSONObject("TFA_REQUEST");
        JSONObject request = new JSONObject().put("USERNAME", "u").put("PASSWORD", "p").put("OTP", "123");
        // Follows PATH data.user in the response, reads key id (7) and puts it into the request
        // under CLIENT_ID. A path ending at a non-object gives null.
        ADSCredentialTFAHandler.processServerResponse(new JSONObject("{\"data\":{\"user\":{\"id\":7}}}"), phase, request);
        assertEquals(7, request.get("CLIENT_ID"));
        assertNull(ADSCredentialTFAHandler.getValueFromPath(new JSONObject("{\"data\":{\"user\":\"plain\"}}"), "data.user", "id"));

        // Without extra names only USERNAME and PASSWORD are removed, so OTP needs its own call.
        // clearPhaseKeys then removes CLIENT_ID, the phase's transform key, leaving the request
        // empty.
        ADSCredentialTFAHandler.clearSecureKeys(request);
        assertFalse(request.has("USERNAME") || request.has("PASSWORD"));
        ADSCredentialTFAHandler.clearSecureKeys(request, "OTP");
        assertFalse(request.has("OTP"));
        ADSCredentialTFAHandler.clearPhaseKeys(request, phase);
        assertTrue(request.isEmpty());

        // Without a buffer id, only error_description triggers the exception; an error key alone
        // is ignored.
        ADSCredentialTFAHandler.checkForError(new JSONObject().put("error", "only error_description counts"));
        assertThrows(Exception.class, () -> ADSCredentialTFAHandler.checkForError(new JSONObject().put("error_description", "denied")));
    }
}
