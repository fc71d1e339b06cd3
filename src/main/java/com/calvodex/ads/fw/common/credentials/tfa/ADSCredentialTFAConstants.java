/*
 * Codes for a two-factor exchange: the phase a request is in, kept as an int with a readable name,
 * and the result status written to the TFA buffer.
 */
package com.calvodex.ads.fw.common.credentials.tfa;

public class ADSCredentialTFAConstants {

    /**
     * The phases of a TFA exchange: the request, then the exchange that verifies its response.
     */
    public enum ADSTFAPhase {
        TFA_REQUEST(1, "TFA_REQUEST"), TFA_EXCHANGE(2, "TFA_EXCHANGE");

        private final int phaseType;
        private final String phaseTypeName;

        ADSTFAPhase(int phaseType, String phaseTypeName) {
            this.phaseType = phaseType;
            this.phaseTypeName = phaseTypeName;
        }

        /**
         * Searches the phases in order; for example 2 gives TFA_EXCHANGE, and any number other
         * than 1 or 2 throws IllegalArgumentException.
         */
        public static ADSTFAPhase getTFAPhase(int phaseType) {
            for (ADSTFAPhase phase : values()) {
                if (phase.phaseType == phaseType) {
                    return phase;
                }
            }
            throw new IllegalArgumentException("Unknown TFA phase :: " + phaseType);
        }

        public String getPhaseTypeName() {
            return phaseTypeName;
        }
    }

    /**
     * Values of ADSCredentialTFABuffer.TFA_REQUEST_STATUS; a new buffer starts at 0.
     */
    public enum ADSTFAStatus {
        /**
         * Neither value is 0, so a buffer still at its starting 0 holds no result yet.
         */
        SUCCESS(1), FAILURE(2);

        private final Integer tfaStatus;

        ADSTFAStatus(Integer tfaStatus) {
            this.tfaStatus = tfaStatus;
        }

        public Integer getTfaStatus() {
            return tfaStatus;
        }
    }
}
