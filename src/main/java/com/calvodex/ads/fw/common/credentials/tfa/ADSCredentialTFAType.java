/*
 * Describes one TFA verification type: its id, name, verifier implementation and client identifier
 * expression, plus that expression parsed into one JSON object per phase. The id-based and
 * row-based constructors load the first three values from an ADSCredentialTFAVerification row and
 * then parse the expression. The four-value constructor stores its values as given and parses
 * nothing. writeObject and readObject carry the parsed phases through Java serialization as JSON
 * text.
 */
package com.calvodex.ads.fw.common.credentials.tfa;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.db.DBUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ADSCredentialTFAType implements Serializable {

    private static final Logger LOGGER = Logger.getLogger(ADSCredentialTFAType.class.getName());

    /**
     * These fields are package-private, so code in the same package can change them directly.
     */
    Long tfaId;
    String tfaTypeName, tfaVerifierImpl, tfaClientIdentifierExpression;
    // JSONObject is not serializable, so it is written and read back as its JSON text.
    transient JSONObject parsedPhaseExpression;

    public Long getTFAId() {
        return tfaId;
    }


    public String getTFATypeName() {
        return tfaTypeName;
    }

    public String getTFAVerifierImpl() {
        return tfaVerifierImpl;
    }

    public String getTFAClientIdentifierExpression() {
        return tfaClientIdentifierExpression;
    }

    public JSONObject getParsedPhaseExpression() {
        return parsedPhaseExpression;
    }

    /**
     * Nothing is parsed here, so getParsedPhaseExpression returns null for objects built this way.
     */
    public ADSCredentialTFAType(Long tfaId, String tfaTypeName, String tfaVerifierImpl, String tfaClientIdentifierExpression) {
        this.tfaId = tfaId;
        this.tfaTypeName = tfaTypeName;
        this.tfaVerifierImpl = tfaVerifierImpl;
        this.tfaClientIdentifierExpression = tfaClientIdentifierExpression;
    }

    /**
     * Any failure, such as a missing row or a malformed expression, becomes a RuntimeException
     * carrying only the message, without the original cause.
     */
    public ADSCredentialTFAType(Long tfaId, String clientIdentifierExpression) {
        try {
            Row tfaTypeRow = DBUtil.getRowFromTable("ADSCredentialTFAVerification", "TFA_AUTH_ID", tfaId);
            loadBeanDetails(tfaTypeRow);
            this.tfaClientIdentifierExpression = clientIdentifierExpression;
            parseClientIdentifierExp();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occurred while getting TFA Type Row :: " + e.getMessage(), e);
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Works like the id-based constructor but uses a row the caller has already fetched.
     */
    public ADSCredentialTFAType(Row row, String clientIdentifierExpression) {
        try {
            this.tfaClientIdentifierExpression = clientIdentifierExpression;
            loadBeanDetails(row);
            parseClientIdentifierExp();
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception occurred while parsing client identifier expression :: " + e.getMessage(), e);
            throw new RuntimeException(e.getMessage());
        }
    }

    /**
     * Default fields come first, then the phase text or null; readObject must read them in the
     * same order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(parsedPhaseExpression != null ? parsedPhaseExpression.toString() : null);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String parsedPhaseText = (String) in.readObject();
        parsedPhaseExpression = parsedPhaseText != null ? new JSONObject(parsedPhaseText) : null;
    }

    /**
     * The casts assume the columns hold Long and String values; a mismatch throws
     * ClassCastException, which the constructors rethrow as RuntimeException.
     */
    private void loadBeanDetails(Row tfaTypeRow) {
        this.tfaId = (Long) tfaTypeRow.get("TFA_AUTH_ID");
        this.tfaTypeName = (String) tfaTypeRow.get("TFA_AUTH_NAME");
        this.tfaVerifierImpl = (String) tfaTypeRow.get("TFA_AUTH_IMPL");
    }

    // Expression format: {phaseType:path:key:transformKey},... ; one entry per phase
    private void parseClientIdentifierExp() throws Exception {
        // A null expression leaves parsedPhaseExpression null.
        if (this.tfaClientIdentifierExpression == null) {
            return;
        }
        JSONObject phaseExpObject = new JSONObject();
        // Example: "{1:data:id:userId}" has its braces stripped to "1:data:id:userId" and becomes
        // PHASE_TYPE "1", PATH "data", KEY "id", TRANSFORM_KEY "userId", stored under the name
        // getTFAPhase(1) reports.
        String[] phaseSplits = this.tfaClientIdentifierExpression.split(",");
        for (String phase : phaseSplits) {
            // Because ',', ':', '{' and '}' delimit the format, no path, key or transform key may
            // contain them.
            phase = phase.replaceAll("[{}]", "");
            String[] phaseExp = phase.split(":");
            // A non-numeric phase throws NumberFormatException, and fewer than four parts throws
            // ArrayIndexOutOfBoundsException.
            ADSCredentialTFAConstants.ADSTFAPhase phaseType = ADSCredentialTFAConstants.ADSTFAPhase.getTFAPhase(Integer.parseInt(phaseExp[0]));
            JSONObject phaseObject = new JSONObject();
            phaseObject.put("PHASE_TYPE", phaseExp[0]);
            phaseObject.put("PATH", phaseExp[1]);
            phaseObject.put("KEY", phaseExp[2]);
            phaseObject.put("TRANSFORM_KEY", phaseExp[3]);
            // Entries are keyed by phase name, so a repeated phase overwrites the earlier entry.
            phaseExpObject.put(phaseType.getPhaseTypeName(), phaseObject);
        }
        this.parsedPhaseExpression = phaseExpObject;
    }
}
