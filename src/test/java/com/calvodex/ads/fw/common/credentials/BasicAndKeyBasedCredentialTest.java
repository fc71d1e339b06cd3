/*
 * Runs the BASIC and KEY_BASED handlers end to end against the database that DBHandler opens on
 * first use. The tests create credentials from a request, onto an existing base row and from an
 * unsaved credential object, then read them through the handler and through the stored type. They
 * also cover updates, deletes, name checks, validation through the caller's consumer and
 * execution, and changes to base-row fields. The handlers and the consumer registration are set up
 * once and shared, and each test uses its own credential names.
 */
package com.calvodex.ads.fw.common.credentials;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.common.credentials.handler.BaseCredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.CredentialType;
import com.calvodex.ads.fw.common.credentials.handler.types.BasicCredentialHandler;
import com.calvodex.ads.fw.common.credentials.handler.types.KeyBasedCredentialHandler;
import com.calvodex.ads.fw.common.credentials.types.BasicCredentials;
import com.calvodex.ads.fw.common.credentials.types.KeyBasedCredentials;
import com.calvodex.ads.fw.common.db.DBHandler;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BasicAndKeyBasedCredentialTest {

    /**
     * Built once in handlers and shared by every test.
     */
    static BaseCredentialHandler basic;
    static BaseCredentialHandler key;

    @BeforeAll
    static void handlers() throws Exception {
        // Each CredentialType reads its row by name through DBUtil, which opens the database and
        // loads the schema on first use.
        basic = BasicCredentialHandler.getInstance(new CredentialType("BASIC"));
        key = KeyBasedCredentialHandler.getInstance(new CredentialType("KEY_BASED"));
        // Needed by the validation test; it inserts the consumer row only if it is absent.
        CallerModules.registerConsumer();
    }

    static Long storeBasic(String name, String password) throws Exception {
        // The username is sent with spaces around it, and readsThroughHandlerAndThroughStoredType
        // expects it back as user, so the handler drops them. -1L asks for a new base row.
        return basic.createNewCredentialEntry(new JSONObject().put("AUTH_CREDENTIAL_NAME", name)
                .put("USERNAME", " user ").put("PASSWORD", password), -1L);
    }

    /** A base row of the handler's type with no config row yet. */
    static Long storeBaseRow(BaseCredentialHandler handler, String name) throws Exception {
        DataObject dataObject = new WritableDataObject();
        // Only adds the base row to the DataObject; the add on the next line writes it, after
        // which the row carries its generated id.
        Row row = handler.addAndGetBaseCredentialRow(dataObject, new JSONObject().put("AUTH_CREDENTIAL_NAME", name));
        DBHandler.getPersistenceObject().add(dataObject);
        return (Long) row.get("AUTH_CREDENTIAL_ID");
    }

    @Test
    void createsFromRequestAndFromCredentialObject() throws Exception {
        // Status is sent as 0 and rotatable as true, to check that request values reach the base
        // row.
        Long basicId = basic.createNewCredentialEntry(new JSONObject().put("AUTH_CREDENTIAL_NAME", "create-basic")
                .put("USERNAME", "u").put("PASSWORD", "p").put("AUTH_CREDENTIAL_STATUS", 0).put("IS_CREDENTIAL_ROTATABLE", true), -1L);
        Row baseRow = basic.getBaseCredentialRow(basicId);
        assertEquals("create-basic", baseRow.get("AUTH_CREDENTIAL_NAME"));
        assertEquals(0L, baseRow.get("AUTH_CREDENTIAL_STATUS"));
        assertEquals(true, baseRow.get("IS_CREDENTIAL_ROTATABLE"));
        // IS_VISIBLE was not sent, yet it is stored as true.
        assertEquals(true, baseRow.get("IS_VISIBLE"));

        Long keyId = key.createNewCredentialEntry(new JSONObject().put("AUTH_CREDENTIAL_NAME", "create-key").put("AUTH_TOKEN", "t-1"), -1L);
        // With no AUTH_CREDENTIAL_STATUS in the request, the credential is stored as ACTIVE.
        assertEquals(CredentialConstants.CREDENTIAL_STATUS.ACTIVE.getStatusType(), key.getBaseCredentialRow(keyId).get("AUTH_CREDENTIAL_STATUS"));

        Long existingBasic = storeBaseRow(basic, "onto-basic");
        // Given an existing id, only the config values are stored and the same id comes back.
        assertEquals(existingBasic, basic.createNewCredentialEntry(new JSONObject().put("USERNAME", "b").put("PASSWORD", "p"), existingBasic));
        assertEquals("b", ((BasicCredentials) basic.getCredential(existingBasic)).getUserName());
        Long existingKey = storeBaseRow(key, "onto-key");
        assertEquals(existingKey, key.createNewCredentialEntry(new JSONObject().put("AUTH_TOKEN", "t-2"), existingKey));
        assertEquals("t-2", ((KeyBasedCredentials) key.getCredential(existingKey)).getAuthToken());

        BaseCredential fromObject = key.getCustomCredential(new JSONObject().put("AUTH_TOKEN", "t-3").put("AUTH_CREDENTIAL_NAME", "object-key"));
        // Storing the unsaved object sets its id, which the next line reads.
        key.createNewCredentialEntry(fromObject, new WritableDataObject(), true);
        assertEquals("object-key", key.getBaseCredentialRow(fromObject.getAuthCredentialId()).get("AUTH_CREDENTIAL_NAME"));
    }

    @Test
    void readsThroughHandlerAndThroughStoredType() throws Exception {
        Long basicId = storeBasic("read-basic", "p");
        BasicCredentials viaHandler = (BasicCredentials) basic.getCredential(basicId);
        assertEquals("user", viaHandler.getUserName());
        assertEquals("read-basic", viaHandler.getAuthCredName());
        assertFalse(viaHandler.isTempCred());
        // This path finds the handler from the stored AUTH_TYPE_ID, not from the handler the test
        // holds.
        BasicCredentials viaType = (BasicCredentials) CredentialHandler.getCredential(basicId);
        assertEquals("p", viaType.getPassword());
        assertEquals("read-basic", viaType.getAuthCredName());

        Long keyId = key.createNewCredentialEntry(new JSONObject().put("AUTH_CREDENTIAL_NAME", "read-key").put("AUTH_TOKEN", "t"), -1L);
        KeyBasedCredentials keyCredential = (KeyBasedCredentials) CredentialHandler.getCredential(keyId);
        assertEquals("t", keyCredential.getAuthToken());
        assertEquals(keyId, keyCredential.getAuthCredentialId());
    }

    @Test
    void updatesStoredCredential() throws Exception {
        Long basicId = storeBasic("update-basic", "old");
        BasicCredentials credential = (BasicCredentials) basic.getCredential(basicId);
        credential.setPassword("new");
        credential.setDescription("changed");
        // Writes both the config value (the password) and the base-row value (the description), as
        // the reads below check.
        basic.updateCredentialEntry(credential);
        BasicCredentials stored = (BasicCredentials) basic.getCredential(basicId);
        assertEquals("new", stored.getPassword());
        assertEquals("changed", stored.getDescription());

        Long keyId = key.createNewCredentialEntry(new JSONObject().put("AUTH_CREDENTIAL_NAME", "update-key").put("AUTH_TOKEN", "t-old"), -1L);
        KeyBasedCredentials keyCredential = (KeyBasedCredentials) key.getCredential(keyId);
        // An empty update leaves the token as it was. updateCredential changes only the object, so
        // updateCredentialEntry must follow it to store the new token.
        key.updateCredential(keyCredential, new JSONObject());
        assertEquals("t-old", keyCredential.getAuthToken());
        key.updateCredential(keyCredential, new JSONObject().put("AUTH_TOKEN", "t-new"));
        key.updateCredentialEntry(keyCredential);
        assertEquals("t-new", ((KeyBasedCredentials) key.getCredential(keyId)).getAuthToken());
    }

    @Test
    void deletesCredentialAndAnswersFalseForUnknownId() throws Exception {
        Long basicId = storeBasic("delete-basic", "p");
        assertTrue(basic.deleteCredential(basicId));
        // The base row is gone, and a second delete of the same id answers false.
        assertNull(basic.getBaseCredentialRow(basicId));
        assertFalse(basic.deleteCredential(basicId));
        // A key credential needs no name.
        Long keyId = key.createNewCredentialEntry(new JSONObject().put("AUTH_TOKEN", "t"), -1L);
        assertTrue(key.deleteCredential(keyId));
        assertNull(key.getBaseCredentialRow(keyId));
        // An id that never existed also answers false rather than throwing.
        assertFalse(key.deleteCredential(-5L));
    }

    @Test
    void tellsWhetherNameIsTaken() throws Exception {
        storeBasic("taken-name", "p");
        // The check is static and goes by AUTH_CREDENTIAL_NAME alone.
        assertTrue(BaseCredentialHandler.isCredentialNameExist(new JSONObject().put("AUTH_CREDENTIAL_NAME", "taken-name")));
        assertFalse(BaseCredentialHandler.isCredentialNameExist(new JSONObject().put("AUTH_CREDENTIAL_NAME", "free-name")));
    }

    @Test
    void validatesWithRegisteredConsumer() throws Exception {
        BaseCredential credential = basic.getCredential(storeBasic("validate-basic", "right"));
        // The execution compares the password with ACCEPTED_PASSWORD; a pass stores status 1 and a
        // fail stores 0.
        assertTrue(CredentialHandler.validate(credential, new JSONObject().put("ACCEPTED_PASSWORD", "right"), CallerModules.CONSUMER));
        assertEquals(1L, basic.getBaseCredentialRow(credential.getAuthCredentialId()).get("AUTH_CREDENTIAL_STATUS"));
        assertFalse(basic.validateCredential(credential, new JSONObject().put("ACCEPTED_PASSWORD", "other"), CallerModules.CONSUMER));
        assertEquals(0L, basic.getBaseCredentialRow(credential.getAuthCredentialId()).get("AUTH_CREDENTIAL_STATUS"));

        BaseCredential keyCredential = key.getCredential(key.createNewCredentialEntry(new JSONObject().put("AUTH_TOKEN", "t"), -1L));
        assertTrue(key.validateCredential(keyCredential, new JSONObject().put("ACCEPTED_TOKEN", "t"), CallerModules.CONSUMER));
        // An unregistered consumer name makes validation throw; afterwards both the row and the
        // object hold status 0.
        assertThrows(Exception.class, () -> key.validateCredential(keyCredential, new JSONObject(), "no-such-consumer"));
        assertEquals(0L, key.getBaseCredentialRow(keyCredential.getAuthCredentialId()).get("AUTH_CREDENTIAL_STATUS"));
        assertEquals(0L, keyCredential.getCredentialStatus());
    }

    @Test
    void changesBaseRowFieldsAndStatus() throws Exception {
        Long id = storeBasic("base-fields", "p");
        // NOT_A_COLUMN is not a column of the row, so DBUtil.updateRow skips it and the call still
        // succeeds.
        CredentialHandler.updateAuthCredentialBaseTable(id, new JSONObject().put("AUTH_CREDENTIAL_NAME", "renamed").put("NOT_A_COLUMN", 1));
        assertEquals("renamed", basic.getBaseCredentialRow(id).get("AUTH_CREDENTIAL_NAME"));

        BaseCredential credential = basic.getCredential(id);
        CredentialHandler.updateCredentialStatus(credential, CredentialConstants.CREDENTIAL_STATUS.INACTIVE);
        // updateCredentialStatus changes the object as well as the row.
        assertEquals(0L, credential.getCredentialStatus());
        assertEquals(0L, basic.getBaseCredentialRow(id).get("AUTH_CREDENTIAL_STATUS"));

        // Sets only the mapped columns; the earlier rename must survive, as the last assertion
        // checks.
        basic.executeUpdateQuery("ADSAuthCredentials", Map.of("DESCRIPTION", "via map", "IS_VISIBLE", false),
                new Criteria(Column.getColumn("ADSAuthCredentials", "AUTH_CREDENTIAL_ID"), id, QueryConstants.EQUAL));
        Row row = basic.getBaseCredentialRow(id);
        assertEquals("via map", row.get("DESCRIPTION"));
        assertEquals(false, row.get("IS_VISIBLE"));
        assertEquals("renamed", row.get("AUTH_CREDENTIAL_NAME"));
    }
}
