/*
 * Supplies the database table and column names for credential storage as compile-time string
 * constants, one nested class per table, with TABLE holding the table name and the other fields
 * holding its column names. Nothing is computed or held at run time, so there is no shared state
 * and no call order. BaseCredentialHandler builds rows, criteria and lookups from these strings.
 * For example, it reads the ADSAuthCredentialTypes row whose AUTH_TYPE_NAME matches the handler's
 * type and copies its AUTH_TYPE_ID into a new ADSAuthCredentials row. Tables and columns are
 * matched only by these exact strings, so a changed value must still match the schema.
 */
package com.calvodex.ads.fw.common.credentials;

/**
 * A util class which contains other util classes for easy accessibility and maintenance.
 * 
 * This class also contains table names and their column names of the DB.
 * 
 */
public class TableNameConstants {
    /**
     * This has the same string as ADSSSHAuthCredentials.TYPE, but the two are separate constants,
     * so changing one leaves the other as it is.
     */
    public static final String CREDENTIAL_TYPE = "TYPE";
    /**
     * BaseCredentialHandler selects from this table by AUTH_TYPE_NAME equal to
     * credentialType.getType(). It then reads AUTH_TYPE_ID straight from the returned row, with no
     * check that a row was found.
     */
    public static final class ADSAuthCredentialTypes {
        public static final String TABLE = "ADSAuthCredentialTypes";
        public static final String AUTH_TYPE_ID = "AUTH_TYPE_ID";
        public static final String HANDLER_CLASS = "HANDLER_CLASS";
        public static final String CONFIG_TABLE_NAME = "CONFIG_TABLE_NAME";
        public static final String AUTH_TYPE_NAME = "AUTH_TYPE_NAME";
    }

    /**
     * The handler's lookups, updates and deletes key on AUTH_CREDENTIAL_ID here.
     * getCredential(Long) copies AUTH_CREDENTIAL_NAME and DESCRIPTION from this table's row into
     * the credential object.
     */
    public static final class ADSAuthCredentials {
        public static final String TABLE = "ADSAuthCredentials";
        public static final String AUTH_TYPE_ID = "AUTH_TYPE_ID";
        public static final String AUTH_CREDENTIAL_ID = "AUTH_CREDENTIAL_ID";
        /**
         * isCredentialNameExist queries on this column with the request's value and returns true
         * as soon as the result is not empty.
         */
        public static final String AUTH_CREDENTIAL_NAME = "AUTH_CREDENTIAL_NAME";
        public static final String DESCRIPTION = "DESCRIPTION";
        /**
         * addAndGetBaseCredentialRow(DataObject, JSONObject) stores this as a Long only when the
         * request has the key, and as null otherwise. For example, {"AUTH_CREDENTIAL_STATUS": 2}
         * stores 2L.
         */
        public static final String AUTH_CREDENTIAL_STATUS = "AUTH_CREDENTIAL_STATUS";
        /**
         * When the request omits these two keys, the same method stores false for
         * IS_CREDENTIAL_ROTATABLE and true for IS_VISIBLE.
         */
        public static final String IS_CREDENTIAL_ROTATABLE = "IS_CREDENTIAL_ROTATABLE";
        public static final String IS_VISIBLE = "IS_VISIBLE";
        public static final String LAST_UPDATED_TIME = "LAST_UPDATED_TIME";
        public static final String VALIDITY = "VALIDITY";
    }

    /**
     * This table holds both AUTH_CREDENTIAL_ID, the column name ADSAuthCredentials uses, and
     * CREDENTIAL_ID, the column name ADSCredentials uses.
     */
    public static final class ADSDomainAuthCredentials {
        public static final String TABLE = "ADSDomainAuthCredentials";
        public static final String AUTH_CREDENTIAL_ID = "AUTH_CREDENTIAL_ID";
        public static final String CREDENTIAL_ID = "CREDENTIAL_ID";
    }

    public static final class ADSKeyBasedAuthCredentials {
        public static final String TABLE = "ADSKeyBasedAuthCredentials";
        public static final String AUTH_CREDENTIAL_ID = "AUTH_CREDENTIAL_ID";
        /**
         * The value "AUTH_TOKEN" also appears as a literal in BaseCredentialHandler's
         * ENCRYPTED_KEYS. That list keeps its own copies of the strings, so renaming a value here
         * does not change which keys it names.
         */
        public static final String AUTH_TOKEN = "AUTH_TOKEN";
    }

    public static final class ADSOAuth2AuthCredentials {
        public static final String TABLE = "ADSOAuth2AuthCredentials";
        public static final String AUTH_CREDENTIAL_ID = "AUTH_CREDENTIAL_ID";
        /**
         * The same column name is used in ADSCredentialsOauthClientState,
         * ADSCredentialsOauthClientDetails and ADSOAuthClientVsScopeMapping.
         */
        public static final String OAUTH_CREDENTIAL_CLIENT_ID = "OAUTH_CREDENTIAL_CLIENT_ID";
        /**
         * CLIENT_KEY, SECRET_KEY, ACCESS_TOKEN, REFRESH_TOKEN, USERNAME and PASSWORD all have
         * values listed in ENCRYPTED_KEYS. The two expiration-time columns do not.
         */
        public static final String CLIENT_KEY = "CLIENT_KEY";
        public static final String SECRET_KEY = "SECRET_KEY";
        public static final String ACCESS_TOKEN = "ACCESS_TOKEN";
        public static final String REFRESH_TOKEN = "REFRESH_TOKEN";
        public static final String ACCESS_TOKEN_EXPIRATION_TIME = "ACCESS_TOKEN_EXPIRATION_TIME";
        public static final String REFRESH_TOKEN_EXPIRATION_TIME = "REFRESH_TOKEN_EXPIRATION_TIME";
        public static final String USERNAME = "USERNAME";
        public static final String PASSWORD = "PASSWORD";
    }

    public static final class ADSGoogleCertAuthCredentials {
        public static final String TABLE = "ADSGoogleCertAuthCredentials";
        public static final String AUTH_CREDENTIAL_ID = "AUTH_CREDENTIAL_ID";
        public static final String PRIVATE_KEY_ID = "PRIVATE_KEY_ID";
        public static final String PRIVATE_KEY = "PRIVATE_KEY";
        public static final String CLIENT_EMAIL = "CLIENT_EMAIL";
        public static final String CLIENT_ID = "CLIENT_ID";
    }

    public static final class ADSCredentials {
        /**
         * This table has no AUTH_CREDENTIAL_ID column. Its key name CREDENTIAL_ID is the same
         * string ADSDomainAuthCredentials uses.
         */
        public static final String TABLE = "ADSCredentials";
        public static final String CREDENTIAL_ID = "CREDENTIAL_ID";
        public static final String USER_NAME = "USER_NAME";
        public static final String PASSWORD = "PASSWORD";
        public static final String DOMAIN_NAME = "DOMAIN_NAME";
    }

    public static final class ADSSSHAuthCredentials {
        public static final String TABLE = "ADSSSHAuthCredentials";
        public static final String AUTH_CREDENTIAL_ID = "AUTH_CREDENTIAL_ID";
        public static final String TYPE = "TYPE";
        /**
         * Unlike the other fields, TYPE_PASSWORD and TYPE_PRIVATE_KEY do not repeat their own
         * field name as their value. TYPE_PASSWORD has the same string as the PASSWORD column
         * constants in other tables.
         */
        public static final String TYPE_PASSWORD = "PASSWORD";
        public static final String TYPE_PRIVATE_KEY = "PRIVATE_KEY";
        public static final String AUTH_CHALLENGE = "AUTH_CHALLENGE";
        public static final String PASSPHRASE = "PASSPHRASE";
        /**
         * Several tables define PORT and USERNAME with identical strings. Each constant stays
         * scoped to its own table class.
         */
        public static final String PORT = "PORT";
        public static final String USERNAME = "USERNAME";
    }

    public static class ADSSNMPAuthCredentials {
        public static final String TABLE = "ADSSNMPAuthCredentials";
        public static final String AUTH_CREDENTIAL_ID = "AUTH_CREDENTIAL_ID";
        public static final String PORT = "PORT";
        public static final String TRANSPORT_PROTOCOL = "TRANSPORT_PROTOCOL";
        public static final String VERSION = "VERSION";
        /**
         * USERNAME_OR_COMMUNITY, AUTH_PHRASE and PRIV_PHRASE have values listed in ENCRYPTED_KEYS.
         * The port, protocol, version, engine and level columns do not.
         */
        public static final String USERNAME_OR_COMMUNITY = "USERNAME_OR_COMMUNITY";
        public static final String ENGINE_ID = "ENGINE_ID";
        public static final String SECURITY_LEVEL = "SECURITY_LEVEL";
        public static final String AUTH_PROTOCOL = "AUTH_PROTOCOL";
        public static final String AUTH_PHRASE = "AUTH_PHRASE";
        public static final String PRIV_PROTOCOL = "PRIV_PROTOCOL";
        public static final String PRIV_PHRASE = "PRIV_PHRASE";
    }

    public static class ADSBasicAuthCredentials {
        public static final String TABLE = "ADSBasicAuthCredentials";
        /**
         * deleteCredential accepts table names such as this TABLE. It deletes that table's row
         * from data fetched by ADSAuthCredentials.AUTH_CREDENTIAL_ID.
         */
        public static final String AUTH_CREDENTIAL_ID = "AUTH_CREDENTIAL_ID";
        public static final String PASSWORD = "PASSWORD";
        public static final String USERNAME = "USERNAME";
    }

    public static class ADSIMWorkflowRESTTokenCredentials {
        public static final String TABLE = "ADSIMWorkflowRESTTokenCredentials";
        public static final String AUTH_CREDENTIAL_ID = "AUTH_CREDENTIAL_ID";
        /**
         * This has the same value as ADSKeyBasedAuthCredentials.AUTH_TOKEN, so the single
         * "AUTH_TOKEN" entry in ENCRYPTED_KEYS matches both columns.
         */
        public static final String AUTH_TOKEN = "AUTH_TOKEN";
        public static final String HELP = "HELP";
        public static final String HOST = "HOST";
        public static final String PROTOCOL = "PROTOCOL";
        public static final String PORT = "PORT";
    }

    public static final class ADSCredentialsOauthClientState {
        public static final String TABLE = "ADSCredentialsOauthClientState";
        public static final String STATE = "STATE";
        public static final String STATE_ID = "STATE_ID";
        public static final String TIMESTAMP = "TIMESTAMP";
        public static final String IS_AUTHORIZED = "IS_AUTHORIZED";
        public static final String AUTH_DETAILS = "AUTH_DETAILS";
        public static final String OAUTH_CREDENTIAL_CLIENT_ID = "OAUTH_CREDENTIAL_CLIENT_ID";
    }

    public static final class ADSCredentialsOauthClientDetails {
        public static final String TABLE = "ADSCredentialsOauthClientDetails";
        public static final String OAUTH_CREDENTIAL_CLIENT_ID = "OAUTH_CREDENTIAL_CLIENT_ID";
        public static final String CLIENT_ID = "CLIENT_ID";
        public static final String CLIENT_SECRET = "CLIENT_SECRET";
        public static final String IS_CUSTOM = "IS_CUSTOM";
        public static final String ADDITIONAL_MODULE_PARAMS = "ADDITIONAL_MODULE_PARAMS";
    }

    public static final class ADSCredentialsOauthScopes {
        public static final String TABLE = "ADSCredentialsOauthScopes";
        /**
         * SCOPE_ID here has the same string as the SCOPE_ID column of
         * ADSOAuthClientVsScopeMapping.
         */
        public static final String SCOPE_ID = "SCOPE_ID";
        public static final String SCOPES = "SCOPES";
    }

    public static final class ADSCredentialsRotationProps {
        public static final String TABLE = "ADSCredentialsRotationProps";
        /**
         * This table uses the same AUTH_CREDENTIAL_ID column name as ADSAuthCredentials.
         */
        public static final String AUTH_CREDENTIAL_ID = "AUTH_CREDENTIAL_ID";
        public static final String MODULE_PROPS = "MODULE_PROPS";
        public static final String FREQUENCY = "FREQUENCY";
    }

    public static final class ADSCredentialConsumers {
        public static final String TABLE = "ADSCredentialConsumers";
        public static final String CONSUMER_ID = "CONSUMER_ID";
        public static final String CONSUMER_NAME = "CONSUMER_NAME";
        public static final String CONSUMER_CREDENTIAL_IMPL = "CONSUMER_CREDENTIAL_IMPL";
    }

    public static final class ADSOAuthClientVsScopeMapping {
        public static final String TABLE = "ADSOAuthClientVsScopeMapping";
        /**
         * This table pairs OAUTH_CREDENTIAL_CLIENT_ID with SCOPE_ID, using the same column names
         * as ADSCredentialsOauthClientDetails and ADSCredentialsOauthScopes.
         */
        public static final String CLIENT_SCOPE_MAPPING_ID = "CLIENT_SCOPE_MAPPING_ID";
        public static final String OAUTH_CREDENTIAL_CLIENT_ID = "OAUTH_CREDENTIAL_CLIENT_ID";
        public static final String SCOPE_ID = "SCOPE_ID";
    }

    public static final class ADSCredentialTFAVerification {
        public static final String TABLE = "ADSCredentialTFAVerification";
        public static final String TFA_AUTH_ID = "TFA_AUTH_ID";
        public static final String TFA_AUTH_NAME = "TFA_AUTH_NAME";
        public static final String TFA_AUTH_IMPL = "TFA_AUTH_IMPL";
    }

    public static final class ADSCredentialTFABuffer {
        public static final String TABLE = "ADSCredentialTFABuffer";
        public static final String TFA_BUFFER_ID = "TFA_BUFFER_ID";
        public static final String TFA_PROPS = "TFA_PROPS";
        public static final String TFA_REQUEST_STATUS = "TFA_REQUEST_STATUS";
        public static final String TFA_REQUEST_RESULT = "TFA_REQUEST_RESULT";
    }
    
    public static final class ADSCredentialValidatorRule {
        public static final String TABLE = "ADSCredentialValidatorRule";
        /**
         * The same column name appears in ADSCredentialValidatorVSPermissionList.
         */
        public static final String CREDENTIAL_VALIDATOR_ID = "CREDENTIAL_VALIDATOR_ID";
        public static final String CREDENTIAL_VALIDATOR_NAME = "CREDENTIAL_VALIDATOR_NAME";
        public static final String PERMISSION_VALIDATOR_IMPL = "PERMISSION_VALIDATOR_IMPL";
        public static final String PERMISSION_RULE = "PERMISSION_RULE";
    }
   
    public static final class ADSCredentialPermissionList {
        public static final String TABLE = "ADSCredentialPermissionList";
        /**
         * The same column name appears in ADSCredentialValidatorVSPermissionList.
         */
        public static final String PERMISSION_LIST_ID = "PERMISSION_LIST_ID";
        public static final String PERMISSION_NAME = "PERMISSION_NAME";
        public static final String PERMISSION_TYPE = "PERMISSION_TYPE";
    }
    
    public static final class ADSCredentialValidatorVSPermissionList {
        public static final String TABLE = "ADSCredentialValidatorVSPermissionList";
        /**
         * This table holds both PERMISSION_LIST_ID and CREDENTIAL_VALIDATOR_ID, under the same
         * names that ADSCredentialPermissionList and ADSCredentialValidatorRule use.
         */
        public static final String VALIDATOR_PERMISSION_MAPPING_ID = "VALIDATOR_PERMISSION_MAPPING_ID";
        public static final String PERMISSION_LIST_ID = "PERMISSION_LIST_ID";
        public static final String CREDENTIAL_VALIDATOR_ID = "CREDENTIAL_VALIDATOR_ID";
    }
}
