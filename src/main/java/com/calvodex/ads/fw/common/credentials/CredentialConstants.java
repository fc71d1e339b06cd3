/*
 * Fixed codes kept with credential records: the status values written to AUTH_CREDENTIAL_STATUS,
 * and the OAuth2 grant-type names used as a credential's subtype.
 */
package com.calvodex.ads.fw.common.credentials;

public class CredentialConstants {

    /**
     * Values of ADSAuthCredentials.AUTH_CREDENTIAL_STATUS.
     */
    public enum CREDENTIAL_STATUS {
        /**
         * ACTIVE is 1 and INACTIVE is 0; the tests read these back from the row as 1L and 0L.
         */
        ACTIVE(1L), INACTIVE(0L);

        private final Long statusType;

        CREDENTIAL_STATUS(Long statusType) {
            this.statusType = statusType;
        }

        public Long getStatusType() {
            return statusType;
        }
    }

    /**
     * OAuth2 grant types, given as a credential's subtype.
     */
    public enum ADSOAuthType {
        CLIENT_CREDENTIALS("client_credentials"), PASSWORD_GRANT("password");

        private final String oauthTypeName;

        ADSOAuthType(String oauthTypeName) {
            this.oauthTypeName = oauthTypeName;
        }

        public String getOauthTypeName() {
            return oauthTypeName;
        }
    }
}
