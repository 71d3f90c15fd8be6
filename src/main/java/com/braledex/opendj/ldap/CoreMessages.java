/*
 * Holds the messages of the core LDAP code as public descriptors, each naming one key in a
 * resource bundle. The static initializer runs initialize() when the class is first initialized,
 * and reading any field from another class triggers that first, so callers see assigned
 * descriptors. A caller picks a field and calls get with as many arguments as its ArgN type
 * declares; the descriptor then loads the format for the default locale and fills it with
 * String.format. Host.valueOf, for instance, throws LocalizedIllegalArgumentException with three
 * of these messages.
 */
package com.braledex.opendj.ldap;

import org.braledex.i18n.LocalizableMessageDescriptor;

/**
 * This class defines the set of messages and message descriptor constants used
 * in the Core module.
 */
public final class CoreMessages {
    /** The resource bundle name. */
    private static final String RESOURCE = "com.braledex.opendj.ldap.core";

    /**
     * Every descriptor is assigned once, while the class initializes, by initialize(). Its key is
     * the field name plus an underscore and the ordinal, in declaration order from 1.
     */
    public static LocalizableMessageDescriptor.Arg1<Number> AVAILABILITY_CHECK_TIMEOUT;

    /**
     * Arg0 takes no argument: get() formats the bundle text with none, and toString() returns that
     * same formatted text.
     */
    public static LocalizableMessageDescriptor.Arg0 DISTRIBUTION_UNRESOLVABLE_PARTITION_ID_FOR_EXT_OP;

    public static LocalizableMessageDescriptor.Arg1<Object> DO_AVAILABILITY_CHECK;

    /**
     * Arg1<Number> accepts an int or long through autoboxing but rejects a String at compile time;
     * the value reaches String.format unchanged.
     */
    public static LocalizableMessageDescriptor.Arg1<Number> ERR_BIND_OR_START_TLS_CONNECTION_TIMEOUT;

    public static LocalizableMessageDescriptor.Arg1<Object> ERR_DISALLOWED_PROXY;

    /**
     * get(a, b, c) passes the three numbers in that order to the format stored under
     * ERR_HOST_PORT_INVALID_PORT_6; which number appears where is up to that format.
     */
    public static LocalizableMessageDescriptor.Arg3<Number, Number, Number> ERR_HOST_PORT_INVALID_PORT;

    public static LocalizableMessageDescriptor.Arg0 ERR_INVALID_HOST_PORT_EMPTY;

    /**
     * Host.valueOf throws with this message when a bracketed name or one containing a colon is not
     * an IPv6 literal; for "[zz]" the inner "zz" has no colon, fails the character pattern, and
     * the argument is "[zz]", brackets included.
     */
    public static LocalizableMessageDescriptor.Arg1<Object> ERR_INVALID_HOST_PORT_INVALID_IPV6;

    /**
     * Host.valueOf uses this when no name is left: for "[]" the brackets are stripped, leaving an
     * empty name, and the argument is the original "[]".
     */
    public static LocalizableMessageDescriptor.Arg1<Object> ERR_INVALID_HOST_PORT_NO_HOST;

    public static LocalizableMessageDescriptor.Arg1<Object> ERR_INVALID_HOST_PORT_NO_PORT;

    public static LocalizableMessageDescriptor.Arg0 ERR_LOAD_BALANCER_EVENT_PROCESSING;

    public static LocalizableMessageDescriptor.Arg0 ERR_NOT_TRUSTED_BY_ANY_TRUST_MANAGERS;

    public static LocalizableMessageDescriptor.Arg0 ERR_NOT_TRUSTED_NO_TRUST_MANAGERS;

    /**
     * The argument order is fixed by the types, a Number then an Object, so passing them swapped
     * fails to compile.
     */
    public static LocalizableMessageDescriptor.Arg2<Number, Object> ERR_NO_OPERATIONAL_CONNECTION_FACTORIES;

    public static LocalizableMessageDescriptor.Arg1<Number> ERR_REQUEST_TIMEOUT;

    public static LocalizableMessageDescriptor.Arg1<Object> ERR_SASL_BIND_MULTI_STAGE;

    public static LocalizableMessageDescriptor.Arg0 ERR_SECURED_COMMUNICATION_MIGHT_BE_REQUIRED;

    public static LocalizableMessageDescriptor.Arg0 ERR_UNEXPECTED_UNDELIVERABLE_EXCEPTION;

    public static LocalizableMessageDescriptor.Arg1<Object> KEEP_ALIVE_RESPONSE_NOT_RECEIVED;

    public static LocalizableMessageDescriptor.Arg1<Number> KEEP_ALIVE_TIMEOUT;

    /**
     * The reverse of the order above: the Object comes first and the Number second.
     */
    public static LocalizableMessageDescriptor.Arg2<Object, Number> LDAPCLIENT_CLOSING_ACTIVE_CONNECTIONS;

    public static LocalizableMessageDescriptor.Arg0 LDAP_CLIENT_CLOSE_CALLED;

    public static LocalizableMessageDescriptor.Arg2<Object, Number> LDAP_CONNECTION_CONNECT_TIMEOUT;

    public static LocalizableMessageDescriptor.Arg1<Object> LDAP_CONNECTION_SSL_HANDSHAKE_ERROR;

    public static LocalizableMessageDescriptor.Arg1<Object> SERVER_IS_AVAILABLE;

    public static LocalizableMessageDescriptor.Arg1<Object> SERVER_IS_UNAVAILABLE;

    public static LocalizableMessageDescriptor.Arg0 WARN_DECODING_AFFINITY_CONTROL;

    /**
     * Both arguments are Object, so swapping them still compiles; the caller must match the order
     * the bundle format expects.
     */
    public static LocalizableMessageDescriptor.Arg2<Object, Object> WARN_DROPPED_UNEXPECTED_RESPONSE;

    public static LocalizableMessageDescriptor.Arg1<Object> ERR_ATTRIBUTE_VALUE_NOT_BOOLEAN;

    public static LocalizableMessageDescriptor.Arg2<Object, Object> ERR_CONTROL_VALUE_MISSING;

    public static LocalizableMessageDescriptor.Arg1<Object> ERR_DN_INVALID;

    public static LocalizableMessageDescriptor.Arg0 ERR_ASN1_TRUNCATED_ELEMENT;

    /**
     * Two Numbers; as with every descriptor, the format is looked up and filled again on each get
     * call.
     */
    public static LocalizableMessageDescriptor.Arg2<Number, Number> ERR_ASN1_ELEMENT_TOO_LONG;

    public static LocalizableMessageDescriptor.Arg0 ERR_ASN1_INVALID_LENGTH;

    public static LocalizableMessageDescriptor.Arg2<Number, Number> ERR_ASN1_UNEXPECTED_TYPE;

    public static LocalizableMessageDescriptor.Arg2<Number, Number> ERR_ASN1_INVALID_CONTENT_LENGTH;

    public static LocalizableMessageDescriptor.Arg0 ERR_PROXY_PROTOCOL_HEADER_MALFORMED;

    public static LocalizableMessageDescriptor.Arg1<Object> ERR_ADDRESS_MASK_INVALID;

    public static LocalizableMessageDescriptor.Arg1<Number> ERR_LDAP_OP_TYPE_UNSUPPORTED;

    public static LocalizableMessageDescriptor.Arg1<Number> ERR_LDAP_BIND_AUTHENTICATION_UNSUPPORTED;

    public static LocalizableMessageDescriptor.Arg1<Number> ERR_LDAP_SEARCH_SCOPE_INVALID;

    public static LocalizableMessageDescriptor.Arg1<Number> ERR_LDAP_FILTER_TYPE_UNKNOWN;

    public static LocalizableMessageDescriptor.Arg1<Object> ERR_LDAP_RESPONSE_INVALID;

    /**
     * Host.valueOf uses this for a name with no colon and no brackets that holds a character other
     * than letters, digits, '.', '_' and '-'; for "a b" the argument is "a b".
     */
    public static LocalizableMessageDescriptor.Arg1<Object> ERR_HOST_INVALID;

    /**
     * The last descriptor has ordinal 45; one added after it would take key suffix and ordinal 46.
     */
    public static LocalizableMessageDescriptor.Arg0 ERR_SSL_ENGINE_CLOSED;

    static {
        // Initialize the message resources.
        initialize();
    }

    /** Prevent instantiation. */
    private CoreMessages() {
    }

    /** Initialize the message descriptors for localizable messages. */
    private static void initialize() {
        // Constructing a descriptor only stores the owner class, bundle name and key; the bundle
        // is read on each get call, so a key missing from the bundle throws
        // MissingResourceException there rather than during class initialization.
        AVAILABILITY_CHECK_TIMEOUT = new LocalizableMessageDescriptor.Arg1<>(CoreMessages.class, RESOURCE, "AVAILABILITY_CHECK_TIMEOUT_1", 1);
        // Arg0 has no type parameters, so it is built without the diamond used for the other
        // kinds.
        DISTRIBUTION_UNRESOLVABLE_PARTITION_ID_FOR_EXT_OP = new LocalizableMessageDescriptor.Arg0(CoreMessages.class, RESOURCE, "DISTRIBUTION_UNRESOLVABLE_PARTITION_ID_FOR_EXT_OP_2", 2);
        DO_AVAILABILITY_CHECK = new LocalizableMessageDescriptor.Arg1<>(CoreMessages.class, RESOURCE, "DO_AVAILABILITY_CHECK_3", 3);
        ERR_BIND_OR_START_TLS_CONNECTION_TIMEOUT = new LocalizableMessageDescriptor.Arg1<>(CoreMessages.class, RESOURCE, "ERR_BIND_OR_START_TLS_CONNECTION_TIMEOUT_4", 4);
        ERR_DISALLOWED_PROXY = new LocalizableMessageDescriptor.Arg1<>(CoreMessages.class, RESOURCE, "ERR_DISALLOWED_PROXY_5", 5);
        // The diamond infers <Number, Number, Number> from the field's declared type, so the field
        // declaration alone fixes what get accepts.
        ERR_HOST_PORT_INVALID_PORT = new LocalizableMessageDescriptor.Arg3<>(CoreMessages.class, RESOURCE, "ERR_HOST_PORT_INVALID_PORT_6", 6);
        ERR_INVALID_HOST_PORT_EMPTY = new LocalizableMessageDescriptor.Arg0(CoreMessages.class, RESOURCE, "ERR_INVALID_HOST_PORT_EMPTY_7", 7);
        ERR_INVALID_HOST_PORT_INVALID_IPV6 = new LocalizableMessageDescriptor.Arg1<>(CoreMessages.class, RESOURCE, "ERR_INVALID_HOST_PORT_INVALID_IPV6_8", 8);
        ERR_INVALID_HOST_PORT_NO_HOST = new LocalizableMessageDescriptor.Arg1<>(CoreMessages.class, RESOURCE, "ERR_INVALID_HOST_PORT_NO_HOST_9", 9);
        ERR_INVALID_HOST_PORT_NO_PORT = new LocalizableMessageDescriptor.Arg1<>(CoreMessages.class, RESOURCE, "ERR_INVALID_HOST_PORT_NO_PORT_10", 10);
        ERR_LOAD_BALANCER_EVENT_PROCESSING = new LocalizableMessageDescriptor.Arg0(CoreMessages.class, RESOURCE, "ERR_LOAD_BALANCER_EVENT_PROCESSING_11", 11);
        ERR_NOT_TRUSTED_BY_ANY_TRUST_MANAGERS = new LocalizableMessageDescriptor.Arg0(CoreMessages.class, RESOURCE, "ERR_NOT_TRUSTED_BY_ANY_TRUST_MANAGERS_12", 12);
        ERR_NOT_TRUSTED_NO_TRUST_MANAGERS = new LocalizableMessageDescriptor.Arg0(CoreMessages.class, RESOURCE, "ERR_NOT_TRUSTED_NO_TRUST_MANAGERS_13", 13);
        // CoreMessages.class is passed so the bundle is found through that class's class loader;
        // the bundle must be visible to it.
        ERR_NO_OPERATIONAL_CONNECTION_FACTORIES = new LocalizableMessageDescriptor.Arg2<>(CoreMessages.class, RESOURCE, "ERR_NO_OPERATIONAL_CONNECTION_FACTORIES_14", 14);
        ERR_REQUEST_TIMEOUT = new LocalizableMessageDescriptor.Arg1<>(CoreMessages.class, RESOURCE, "ERR_REQUEST_TIMEOUT_15", 15);
        ERR_SASL_BIND_MULTI_STAGE = new LocalizableMessageDescriptor.Arg1<>(CoreMessages.class, RESOURCE, "ERR_SASL_BIND_MULTI_STAGE_16", 16);
        ERR_SECURED_COMMUNICATION_MIGHT_BE_REQUIRED = new LocalizableMessageDescriptor.Arg0(CoreMessages.class, RESOURCE, "ERR_SECURED_COMMUNICATION_MIGHT_BE_REQUIRED_17", 17);
        ERR_UNEXPECTED_UNDELIVERABLE_EXCEPTION = new LocalizableMessageDescriptor.Arg0(CoreMessages.class, RESOURCE, "ERR_UNEXPECTED_UNDELIVERABLE_EXCEPTION_18", 18);
        KEEP_ALIVE_RESPONSE_NOT_RECEIVED = new LocalizableMessageDescriptor.Arg1<>(CoreMessages.class, RESOURCE, "KEEP_ALIVE_RESPONSE_NOT_RECEIVED_19", 19);
        KEEP_ALIVE_TIMEOUT = new LocalizableMessageDescriptor.Arg1<>(CoreMessages.class, RESOURCE, "KEEP_ALIVE_TIMEOUT_20", 20);
        LDAPCLIENT_CLOSING_ACTIVE_CONNECTIONS = new LocalizableMessageDescriptor.Arg2<>(CoreMessages.class, RESOURCE, "LDAPCLIENT_CLOSING_ACTIVE_CONNECTIONS_21", 21);
        LDAP_CLIENT_CLOSE_CALLED = new LocalizableMessageDescriptor.Arg0(CoreMessages.class, RESOURCE, "LDAP_CLIENT_CLOSE_CALLED_22", 22);
        LDAP_CONNECTION_CONNECT_TIMEOUT = new LocalizableMessageDescriptor.Arg2<>(CoreMessages.class, RESOURCE, "LDAP_CONNECTION_CONNECT_TIMEOUT_23", 23);
        LDAP_CONNECTION_SSL_HANDSHAKE_ERROR = new LocalizableMessageDescriptor.Arg1<>(CoreMessages.class, RESOURCE, "LDAP_CONNECTION_SSL_HANDSHAKE_ERROR_24", 24);
        // The default locale is read when get is called, not here, so changing it later changes
        // the language and number formatting of later messages.
        SERVER_IS_AVAILABLE = new LocalizableMessageDescriptor.Arg1<>(CoreMessages.class, RESOURCE, "SERVER_IS_AVAILABLE_25", 25);
        SERVER_IS_UNAVAILABLE = new LocalizableMessageDescriptor.Arg1<>(CoreMessages.class, RESOURCE, "SERVER_IS_UNAVAILABLE_26", 26);
        WARN_DECODING_AFFINITY_CONTROL = new LocalizableMessageDescriptor.Arg0(CoreMessages.class, RESOURCE, "WARN_DECODING_AFFINITY_CONTROL_27", 27);
        WARN_DROPPED_UNEXPECTED_RESPONSE = new LocalizableMessageDescriptor.Arg2<>(CoreMessages.class, RESOURCE, "WARN_DROPPED_UNEXPECTED_RESPONSE_28", 28);
        ERR_ATTRIBUTE_VALUE_NOT_BOOLEAN = new LocalizableMessageDescriptor.Arg1<>(CoreMessages.class, RESOURCE, "ERR_ATTRIBUTE_VALUE_NOT_BOOLEAN_29", 29);
        ERR_CONTROL_VALUE_MISSING = new LocalizableMessageDescriptor.Arg2<>(CoreMessages.class, RESOURCE, "ERR_CONTROL_VALUE_MISSING_30", 30);
        // Inserting a descriptor in the middle would shift the suffix and ordinal of every later
        // one, so the bundle keys after it would need renaming too.
        ERR_DN_INVALID = new LocalizableMessageDescriptor.Arg1<>(CoreMessages.class, RESOURCE, "ERR_DN_INVALID_31", 31);
        // Arg0 descriptors such as this one still pass their bundle text through String.format
        // with an empty argument array, so a % sequence in it is interpreted, not printed as is.
        ERR_ASN1_TRUNCATED_ELEMENT = new LocalizableMessageDescriptor.Arg0(CoreMessages.class, RESOURCE, "ERR_ASN1_TRUNCATED_ELEMENT_32", 32);
        ERR_ASN1_ELEMENT_TOO_LONG = new LocalizableMessageDescriptor.Arg2<>(CoreMessages.class, RESOURCE, "ERR_ASN1_ELEMENT_TOO_LONG_33", 33);
        ERR_ASN1_INVALID_LENGTH = new LocalizableMessageDescriptor.Arg0(CoreMessages.class, RESOURCE, "ERR_ASN1_INVALID_LENGTH_34", 34);
        ERR_ASN1_UNEXPECTED_TYPE = new LocalizableMessageDescriptor.Arg2<>(CoreMessages.class, RESOURCE, "ERR_ASN1_UNEXPECTED_TYPE_35", 35);
        ERR_ASN1_INVALID_CONTENT_LENGTH = new LocalizableMessageDescriptor.Arg2<>(CoreMessages.class, RESOURCE, "ERR_ASN1_INVALID_CONTENT_LENGTH_36", 36);
        ERR_PROXY_PROTOCOL_HEADER_MALFORMED = new LocalizableMessageDescriptor.Arg0(CoreMessages.class, RESOURCE, "ERR_PROXY_PROTOCOL_HEADER_MALFORMED_37", 37);
        ERR_ADDRESS_MASK_INVALID = new LocalizableMessageDescriptor.Arg1<>(CoreMessages.class, RESOURCE, "ERR_ADDRESS_MASK_INVALID_38", 38);
        ERR_LDAP_OP_TYPE_UNSUPPORTED = new LocalizableMessageDescriptor.Arg1<>(CoreMessages.class, RESOURCE, "ERR_LDAP_OP_TYPE_UNSUPPORTED_39", 39);
        ERR_LDAP_BIND_AUTHENTICATION_UNSUPPORTED = new LocalizableMessageDescriptor.Arg1<>(CoreMessages.class, RESOURCE, "ERR_LDAP_BIND_AUTHENTICATION_UNSUPPORTED_40", 40);
        ERR_LDAP_SEARCH_SCOPE_INVALID = new LocalizableMessageDescriptor.Arg1<>(CoreMessages.class, RESOURCE, "ERR_LDAP_SEARCH_SCOPE_INVALID_41", 41);
        ERR_LDAP_FILTER_TYPE_UNKNOWN = new LocalizableMessageDescriptor.Arg1<>(CoreMessages.class, RESOURCE, "ERR_LDAP_FILTER_TYPE_UNKNOWN_42", 42);
        ERR_LDAP_RESPONSE_INVALID = new LocalizableMessageDescriptor.Arg1<>(CoreMessages.class, RESOURCE, "ERR_LDAP_RESPONSE_INVALID_43", 43);
        ERR_HOST_INVALID = new LocalizableMessageDescriptor.Arg1<>(CoreMessages.class, RESOURCE, "ERR_HOST_INVALID_44", 44);
        // The last assignment; once it runs, every public field is non-null.
        ERR_SSL_ENGINE_CLOSED = new LocalizableMessageDescriptor.Arg0(CoreMessages.class, RESOURCE, "ERR_SSL_ENGINE_CLOSED_45", 45);
    }
}
