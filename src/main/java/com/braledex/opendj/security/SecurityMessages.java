/*
 * Holds one static message descriptor per security-module message: SCRAM client and server
 * failures, deployment id and key errors, DNS name errors and key-alias errors. Each descriptor
 * ties a message key and ordinal to the resource bundle named by RESOURCE. The fields are declared
 * without values and are filled in by initialize(), which the static block runs once when the
 * class is first initialized, so any caller reading a field sees it already set. The ArgN type of
 * each field fixes how many arguments the message takes and their types.
 */
package com.braledex.opendj.security;

import org.braledex.i18n.LocalizableMessageDescriptor;

/**
 * This class defines the set of messages and message descriptor constants used
 * in the Security module.
 */
public final class SecurityMessages {
    /** The resource bundle name. */
    private static final String RESOURCE = "com.braledex.opendj.security.security";

    /**
     * Returns the name of the resource bundle which contains the localizable
     * messages of this class.
     *
     * @return The resource bundle name.
     */
    public static String resourceName() {
        // Returns the same bundle name that initialize() passes to every descriptor, so code that
        // opens the bundle directly sees the same keys.
        return RESOURCE;
    }

    /**
     * Arg1<Object> takes one argument of any type.
     */
    public static LocalizableMessageDescriptor.Arg1<Object> ERR_DNS_NAME_INVALID;

    /**
     * Takes no arguments, like the next field.
     */
    public static LocalizableMessageDescriptor.Arg0 ERR_INVALID_DEPLOYMENT_ID_PWD_COMBINATION;

    public static LocalizableMessageDescriptor.Arg0 ERR_INVALID_DEPLOYMENT_ID;

    /**
     * The four MISSING_KEY_TYPE_IN_ALIASES fields have the same three-argument shape and differ
     * only in their key suffix and ordinal (4 to 7).
     */
    public static LocalizableMessageDescriptor.Arg3<Object, Object, Object> MISSING_KEY_TYPE_IN_ALIASES_S_S;

    public static LocalizableMessageDescriptor.Arg3<Object, Object, Object> MISSING_KEY_TYPE_IN_ALIASES_S_P;

    public static LocalizableMessageDescriptor.Arg3<Object, Object, Object> MISSING_KEY_TYPE_IN_ALIASES_P_S;

    public static LocalizableMessageDescriptor.Arg3<Object, Object, Object> MISSING_KEY_TYPE_IN_ALIASES_P_P;

    /**
     * The INVALID_SCRAM fields and this one each take a single argument of any type.
     */
    public static LocalizableMessageDescriptor.Arg1<Object> UNABLE_TO_DECODE_SCRAM_CREDENTIAL;

    public static LocalizableMessageDescriptor.Arg1<Object> INVALID_SCRAM_CLIENT_FIRST_MSG;

    public static LocalizableMessageDescriptor.Arg1<Object> INVALID_SCRAM_SERVER_FIRST_MSG;

    public static LocalizableMessageDescriptor.Arg1<Object> INVALID_SCRAM_CLIENT_FINAL_MSG;

    public static LocalizableMessageDescriptor.Arg1<Object> INVALID_SCRAM_SERVER_FINAL_MSG;

    /**
     * Has its own key (ordinal 13), separate from INVALID_SCRAM_SERVER_FIRST_MSG (ordinal 10),
     * though both take one argument.
     */
    public static LocalizableMessageDescriptor.Arg1<Object> INVALID_SCRAM_SERVER_FIRST_MSG_ITERATIONS;

    public static LocalizableMessageDescriptor.Arg0 SCRAM_CLIENT_UNEXPECTED_INITIAL_CHALLENGE;

    public static LocalizableMessageDescriptor.Arg0 SCRAM_CLIENT_UNABLE_TO_GET_USERNAME;

    public static LocalizableMessageDescriptor.Arg0 SCRAM_CLIENT_BAD_SERVER_NONCE;

    /**
     * The first two arguments must be Number values and the third may be any object, so a caller
     * passing a non-numeric first argument fails to compile.
     */
    public static LocalizableMessageDescriptor.Arg3<Number, Number, Object> SCRAM_CLIENT_BAD_ITERATIONS;

    public static LocalizableMessageDescriptor.Arg0 SCRAM_CLIENT_UNABLE_TO_GET_PASSWORD;

    public static LocalizableMessageDescriptor.Arg1<Object> SCRAM_CLIENT_SERVER_ERROR;

    public static LocalizableMessageDescriptor.Arg1<Object> SCRAM_CLIENT_UNEXPECTED_CHALLENGE;

    public static LocalizableMessageDescriptor.Arg0 SCRAM_CLIENT_CANNOT_CREATE_FINAL_MSG;

    public static LocalizableMessageDescriptor.Arg0 SCRAM_CLIENT_SERVER_SIGNATURE_INCORRECT;

    public static LocalizableMessageDescriptor.Arg0 SCRAM_CLIENT_SERVER_SIGNATURE_INTERNAL_ERROR;

    /**
     * The SCRAM_SERVER fields mix no-argument, one-argument and two-argument messages, so each
     * call site must match its field's arity.
     */
    public static LocalizableMessageDescriptor.Arg1<Object> SCRAM_SERVER_UNABLE_TO_GET_SCRAM_CREDENTIALS;

    public static LocalizableMessageDescriptor.Arg0 SCRAM_SERVER_BAD_CLIENT_FINAL_NONCE;

    public static LocalizableMessageDescriptor.Arg1<Object> SCRAM_SERVER_UNKNOWN_USER;

    /**
     * Takes two arguments of any type, as does SCRAM_SERVER_AUTHORIZATION_DENIED.
     */
    public static LocalizableMessageDescriptor.Arg2<Object, Object> SCRAM_SERVER_UNABLE_TO_GET_AUTHORIZATION;

    public static LocalizableMessageDescriptor.Arg2<Object, Object> SCRAM_SERVER_AUTHORIZATION_DENIED;

    public static LocalizableMessageDescriptor.Arg1<Object> SCRAM_SERVER_INVALID_SERVER_KEY;

    public static LocalizableMessageDescriptor.Arg1<Object> SCRAM_SERVER_UNEXPECTED_RESPONSE;

    public static LocalizableMessageDescriptor.Arg1<Object> SCRAM_SERVER_INVALID_CLIENT_PROOF;

    public static LocalizableMessageDescriptor.Arg1<Object> SCRAM_SERVER_INVALID_STORED_KEY;

    /**
     * The only descriptor whose single argument is restricted to a Number.
     */
    public static LocalizableMessageDescriptor.Arg1<Number> INFO_INVALID_DEPLOYMENT_ID_VERSION;

    /**
     * Declared last and given the highest ordinal, 34, by initialize().
     */
    public static LocalizableMessageDescriptor.Arg0 ERR_INVALID_DEPLOYMENT_KEY;

    static {
        // Initialize the message resources.
        initialize();
    }

    /** Prevent instantiation. */
    private SecurityMessages() {
    }

    /** Initialize the message descriptors for localizable messages. */
    private static void initialize() {
        // Initialize the message descriptors for each message.
        ERR_DNS_NAME_INVALID = new LocalizableMessageDescriptor.Arg1<>(SecurityMessages.class, RESOURCE, "ERR_DNS_NAME_INVALID_1", 1);
        // Each key is the field name followed by "_" and the ordinal, and the last constructor
        // argument repeats that ordinal. For example, this field gets key
        // "ERR_INVALID_DEPLOYMENT_ID_PWD_COMBINATION_2" and ordinal 2.
        ERR_INVALID_DEPLOYMENT_ID_PWD_COMBINATION = new LocalizableMessageDescriptor.Arg0(SecurityMessages.class, RESOURCE, "ERR_INVALID_DEPLOYMENT_ID_PWD_COMBINATION_2", 2);
        // Arg0 is built without a diamond because it has no type parameters.
        ERR_INVALID_DEPLOYMENT_ID = new LocalizableMessageDescriptor.Arg0(SecurityMessages.class, RESOURCE, "ERR_INVALID_DEPLOYMENT_ID_3", 3);
        // The diamond infers <Object, Object, Object> from the field's declared type, so the field
        // declaration alone sets the argument types.
        MISSING_KEY_TYPE_IN_ALIASES_S_S = new LocalizableMessageDescriptor.Arg3<>(SecurityMessages.class, RESOURCE, "MISSING_KEY_TYPE_IN_ALIASES_S_S_4", 4);
        MISSING_KEY_TYPE_IN_ALIASES_S_P = new LocalizableMessageDescriptor.Arg3<>(SecurityMessages.class, RESOURCE, "MISSING_KEY_TYPE_IN_ALIASES_S_P_5", 5);
        MISSING_KEY_TYPE_IN_ALIASES_P_S = new LocalizableMessageDescriptor.Arg3<>(SecurityMessages.class, RESOURCE, "MISSING_KEY_TYPE_IN_ALIASES_P_S_6", 6);
        MISSING_KEY_TYPE_IN_ALIASES_P_P = new LocalizableMessageDescriptor.Arg3<>(SecurityMessages.class, RESOURCE, "MISSING_KEY_TYPE_IN_ALIASES_P_P_7", 7);
        // Ordinal 8 follows the last alias message (7), keeping the sequence unbroken.
        UNABLE_TO_DECODE_SCRAM_CREDENTIAL = new LocalizableMessageDescriptor.Arg1<>(SecurityMessages.class, RESOURCE, "UNABLE_TO_DECODE_SCRAM_CREDENTIAL_8", 8);
        INVALID_SCRAM_CLIENT_FIRST_MSG = new LocalizableMessageDescriptor.Arg1<>(SecurityMessages.class, RESOURCE, "INVALID_SCRAM_CLIENT_FIRST_MSG_9", 9);
        INVALID_SCRAM_SERVER_FIRST_MSG = new LocalizableMessageDescriptor.Arg1<>(SecurityMessages.class, RESOURCE, "INVALID_SCRAM_SERVER_FIRST_MSG_10", 10);
        INVALID_SCRAM_CLIENT_FINAL_MSG = new LocalizableMessageDescriptor.Arg1<>(SecurityMessages.class, RESOURCE, "INVALID_SCRAM_CLIENT_FINAL_MSG_11", 11);
        INVALID_SCRAM_SERVER_FINAL_MSG = new LocalizableMessageDescriptor.Arg1<>(SecurityMessages.class, RESOURCE, "INVALID_SCRAM_SERVER_FINAL_MSG_12", 12);
        // Key and ordinal (13) follow the same rule as the others, with the ordinal appended after
        // the full field name.
        INVALID_SCRAM_SERVER_FIRST_MSG_ITERATIONS = new LocalizableMessageDescriptor.Arg1<>(SecurityMessages.class, RESOURCE, "INVALID_SCRAM_SERVER_FIRST_MSG_ITERATIONS_13", 13);
        // The SCRAM_CLIENT descriptors take ordinals 14 through 23, in the order the fields are
        // declared.
        SCRAM_CLIENT_UNEXPECTED_INITIAL_CHALLENGE = new LocalizableMessageDescriptor.Arg0(SecurityMessages.class, RESOURCE, "SCRAM_CLIENT_UNEXPECTED_INITIAL_CHALLENGE_14", 14);
        SCRAM_CLIENT_UNABLE_TO_GET_USERNAME = new LocalizableMessageDescriptor.Arg0(SecurityMessages.class, RESOURCE, "SCRAM_CLIENT_UNABLE_TO_GET_USERNAME_15", 15);
        SCRAM_CLIENT_BAD_SERVER_NONCE = new LocalizableMessageDescriptor.Arg0(SecurityMessages.class, RESOURCE, "SCRAM_CLIENT_BAD_SERVER_NONCE_16", 16);
        // The diamond here infers <Number, Number, Object> from the field's declared type.
        SCRAM_CLIENT_BAD_ITERATIONS = new LocalizableMessageDescriptor.Arg3<>(SecurityMessages.class, RESOURCE, "SCRAM_CLIENT_BAD_ITERATIONS_17", 17);
        SCRAM_CLIENT_UNABLE_TO_GET_PASSWORD = new LocalizableMessageDescriptor.Arg0(SecurityMessages.class, RESOURCE, "SCRAM_CLIENT_UNABLE_TO_GET_PASSWORD_18", 18);
        SCRAM_CLIENT_SERVER_ERROR = new LocalizableMessageDescriptor.Arg1<>(SecurityMessages.class, RESOURCE, "SCRAM_CLIENT_SERVER_ERROR_19", 19);
        SCRAM_CLIENT_UNEXPECTED_CHALLENGE = new LocalizableMessageDescriptor.Arg1<>(SecurityMessages.class, RESOURCE, "SCRAM_CLIENT_UNEXPECTED_CHALLENGE_20", 20);
        // Key "SCRAM_CLIENT_CANNOT_CREATE_FINAL_MSG_21" pairs with ordinal 21.
        SCRAM_CLIENT_CANNOT_CREATE_FINAL_MSG = new LocalizableMessageDescriptor.Arg0(SecurityMessages.class, RESOURCE, "SCRAM_CLIENT_CANNOT_CREATE_FINAL_MSG_21", 21);
        SCRAM_CLIENT_SERVER_SIGNATURE_INCORRECT = new LocalizableMessageDescriptor.Arg0(SecurityMessages.class, RESOURCE, "SCRAM_CLIENT_SERVER_SIGNATURE_INCORRECT_22", 22);
        SCRAM_CLIENT_SERVER_SIGNATURE_INTERNAL_ERROR = new LocalizableMessageDescriptor.Arg0(SecurityMessages.class, RESOURCE, "SCRAM_CLIENT_SERVER_SIGNATURE_INTERNAL_ERROR_23", 23);
        // The SCRAM_SERVER descriptors start at ordinal 24, directly after the last client message
        // (23).
        SCRAM_SERVER_UNABLE_TO_GET_SCRAM_CREDENTIALS = new LocalizableMessageDescriptor.Arg1<>(SecurityMessages.class, RESOURCE, "SCRAM_SERVER_UNABLE_TO_GET_SCRAM_CREDENTIALS_24", 24);
        SCRAM_SERVER_BAD_CLIENT_FINAL_NONCE = new LocalizableMessageDescriptor.Arg0(SecurityMessages.class, RESOURCE, "SCRAM_SERVER_BAD_CLIENT_FINAL_NONCE_25", 25);
        SCRAM_SERVER_UNKNOWN_USER = new LocalizableMessageDescriptor.Arg1<>(SecurityMessages.class, RESOURCE, "SCRAM_SERVER_UNKNOWN_USER_26", 26);
        // The two-argument descriptors get their <Object, Object> parameters from the field
        // declarations.
        SCRAM_SERVER_UNABLE_TO_GET_AUTHORIZATION = new LocalizableMessageDescriptor.Arg2<>(SecurityMessages.class, RESOURCE, "SCRAM_SERVER_UNABLE_TO_GET_AUTHORIZATION_27", 27);
        SCRAM_SERVER_AUTHORIZATION_DENIED = new LocalizableMessageDescriptor.Arg2<>(SecurityMessages.class, RESOURCE, "SCRAM_SERVER_AUTHORIZATION_DENIED_28", 28);
        SCRAM_SERVER_INVALID_SERVER_KEY = new LocalizableMessageDescriptor.Arg1<>(SecurityMessages.class, RESOURCE, "SCRAM_SERVER_INVALID_SERVER_KEY_29", 29);
        SCRAM_SERVER_UNEXPECTED_RESPONSE = new LocalizableMessageDescriptor.Arg1<>(SecurityMessages.class, RESOURCE, "SCRAM_SERVER_UNEXPECTED_RESPONSE_30", 30);
        SCRAM_SERVER_INVALID_CLIENT_PROOF = new LocalizableMessageDescriptor.Arg1<>(SecurityMessages.class, RESOURCE, "SCRAM_SERVER_INVALID_CLIENT_PROOF_31", 31);
        // Closes the SCRAM_SERVER run at ordinal 32.
        SCRAM_SERVER_INVALID_STORED_KEY = new LocalizableMessageDescriptor.Arg1<>(SecurityMessages.class, RESOURCE, "SCRAM_SERVER_INVALID_STORED_KEY_32", 32);
        // Ordinals run from 1 to 34 with no gaps, in declaration order, so a new message would
        // take 35 and a key ending in "_35".
        INFO_INVALID_DEPLOYMENT_ID_VERSION = new LocalizableMessageDescriptor.Arg1<>(SecurityMessages.class, RESOURCE, "INFO_INVALID_DEPLOYMENT_ID_VERSION_33", 33);
        // The last assignment. A field declared above but not assigned in this method would still
        // be null after class initialization, and its first use would throw NullPointerException.
        ERR_INVALID_DEPLOYMENT_KEY = new LocalizableMessageDescriptor.Arg0(SecurityMessages.class, RESOURCE, "ERR_INVALID_DEPLOYMENT_KEY_34", 34);
    }
}
