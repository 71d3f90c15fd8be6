package org.braledex.opendj.io;

import org.braledex.opendj.ldap.DecodeOptions;

/**
 * This class provides factory methods for creating LDAP message readers and writers, which decode and encode the
 * RFC 4511 LDAPMessage over ASN.1 readers and writers.
 */
public final class Ldap {
    // The BER types of the protocol operations: [APPLICATION n], constructed except for unbind,
    // delete and abandon requests.
    static final byte OP_TYPE_BIND_REQUEST = 0x60;
    static final byte OP_TYPE_BIND_RESPONSE = 0x61;
    static final byte OP_TYPE_UNBIND_REQUEST = 0x42;
    static final byte OP_TYPE_SEARCH_REQUEST = 0x63;
    static final byte OP_TYPE_SEARCH_RESULT_ENTRY = 0x64;
    static final byte OP_TYPE_SEARCH_RESULT_DONE = 0x65;
    static final byte OP_TYPE_MODIFY_REQUEST = 0x66;
    static final byte OP_TYPE_MODIFY_RESPONSE = 0x67;
    static final byte OP_TYPE_ADD_REQUEST = 0x68;
    static final byte OP_TYPE_ADD_RESPONSE = 0x69;
    static final byte OP_TYPE_DELETE_REQUEST = 0x4A;
    static final byte OP_TYPE_DELETE_RESPONSE = 0x6B;
    static final byte OP_TYPE_MODIFY_DN_REQUEST = 0x6C;
    static final byte OP_TYPE_MODIFY_DN_RESPONSE = 0x6D;
    static final byte OP_TYPE_COMPARE_REQUEST = 0x6E;
    static final byte OP_TYPE_COMPARE_RESPONSE = 0x6F;
    static final byte OP_TYPE_ABANDON_REQUEST = 0x50;
    static final byte OP_TYPE_SEARCH_RESULT_REFERENCE = 0x73;
    static final byte OP_TYPE_EXTENDED_REQUEST = 0x77;
    static final byte OP_TYPE_EXTENDED_RESPONSE = 0x78;

    // The context-specific types inside the LDAPMessage and its operations.
    static final byte TYPE_CONTROLS = (byte) 0xA0;
    static final byte TYPE_REFERRAL = (byte) 0xA3;
    static final byte TYPE_AUTHENTICATION_SIMPLE = (byte) 0x80;
    static final byte TYPE_AUTHENTICATION_SASL = (byte) 0xA3;
    static final byte TYPE_SERVER_SASL_CREDENTIALS = (byte) 0x87;
    static final byte TYPE_EXTENDED_REQUEST_NAME = (byte) 0x80;
    static final byte TYPE_EXTENDED_REQUEST_VALUE = (byte) 0x81;
    static final byte TYPE_EXTENDED_RESPONSE_NAME = (byte) 0x8A;
    static final byte TYPE_EXTENDED_RESPONSE_VALUE = (byte) 0x8B;

    // The filter choices, and the elements of the substrings and extensible match filters.
    static final byte TYPE_FILTER_AND = (byte) 0xA0;
    static final byte TYPE_FILTER_OR = (byte) 0xA1;
    static final byte TYPE_FILTER_NOT = (byte) 0xA2;
    static final byte TYPE_FILTER_EQUALITY = (byte) 0xA3;
    static final byte TYPE_FILTER_SUBSTRINGS = (byte) 0xA4;
    static final byte TYPE_FILTER_GREATER_OR_EQUAL = (byte) 0xA5;
    static final byte TYPE_FILTER_LESS_OR_EQUAL = (byte) 0xA6;
    static final byte TYPE_FILTER_PRESENT = (byte) 0x87;
    static final byte TYPE_FILTER_APPROXIMATE = (byte) 0xA8;
    static final byte TYPE_FILTER_EXTENSIBLE = (byte) 0xA9;
    static final byte TYPE_SUBSTRING_INITIAL = (byte) 0x80;
    static final byte TYPE_SUBSTRING_ANY = (byte) 0x81;
    static final byte TYPE_SUBSTRING_FINAL = (byte) 0x82;
    static final byte TYPE_MATCHING_RULE = (byte) 0x81;
    static final byte TYPE_MATCHING_RULE_TYPE = (byte) 0x82;
    static final byte TYPE_MATCHING_RULE_VALUE = (byte) 0x83;
    static final byte TYPE_MATCHING_RULE_DN_ATTRIBUTES = (byte) 0x84;

    /**
     * Returns a new LDAP message reader which reads messages from the provided ASN.1 reader. The reader is meant to
     * live as long as its stream, because it keeps a partly received message header between calls.
     *
     * @param asn1Reader
     *            The ASN.1 reader from which messages are read.
     * @param options
     *            The decode options. No option applies to the messages and operations read here.
     * @return A new LDAP message reader.
     */
    public static LdapReader getReader(final Asn1Reader asn1Reader, final DecodeOptions options) {
        return new LdapReader(asn1Reader);
    }

    /**
     * Returns a new LDAP message writer which writes messages to the provided ASN.1 writer.
     *
     * @param asn1Writer
     *            The ASN.1 writer to which messages are written.
     * @param ldapVersion
     *            The LDAP protocol version of the messages: below 3, the fields that only LDAP v3 has are left out.
     * @return A new LDAP message writer.
     */
    public static LdapWriter getWriter(final Asn1Writer asn1Writer, final int ldapVersion) {
        return new LdapWriter(asn1Writer, ldapVersion);
    }

    /** Prevent class from being instantiated. */
    private Ldap() {
    }
}
