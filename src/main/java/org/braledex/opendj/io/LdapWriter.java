/*
 * Encodes LDAP messages onto an Asn1Writer fixed at construction. writeLdapMessage opens the outer
 * LDAPMessage sequence, writes the message ID, and picks a branch by the class of the protocol
 * operation. That branch, or a helper, writes the operation under the tag carried by the message.
 * The controls come last. The helpers only receive the writer they should nest into, so the nested
 * try-with-resources blocks follow the nesting of the ASN.1 elements. Only writeResult reads the
 * version flag, besides the controls check.
 */
package org.braledex.opendj.io;

import static org.braledex.opendj.io.Ldap.OP_TYPE_BIND_RESPONSE;
import static org.braledex.opendj.io.Ldap.OP_TYPE_EXTENDED_RESPONSE;
import static org.braledex.opendj.io.Ldap.TYPE_AUTHENTICATION_SASL;
import static org.braledex.opendj.io.Ldap.TYPE_AUTHENTICATION_SIMPLE;
import static org.braledex.opendj.io.Ldap.TYPE_CONTROLS;
import static org.braledex.opendj.io.Ldap.TYPE_EXTENDED_REQUEST_NAME;
import static org.braledex.opendj.io.Ldap.TYPE_EXTENDED_REQUEST_VALUE;
import static org.braledex.opendj.io.Ldap.TYPE_EXTENDED_RESPONSE_NAME;
import static org.braledex.opendj.io.Ldap.TYPE_EXTENDED_RESPONSE_VALUE;
import static org.braledex.opendj.io.Ldap.TYPE_FILTER_AND;
import static org.braledex.opendj.io.Ldap.TYPE_FILTER_APPROXIMATE;
import static org.braledex.opendj.io.Ldap.TYPE_FILTER_EQUALITY;
import static org.braledex.opendj.io.Ldap.TYPE_FILTER_EXTENSIBLE;
import static org.braledex.opendj.io.Ldap.TYPE_FILTER_GREATER_OR_EQUAL;
import static org.braledex.opendj.io.Ldap.TYPE_FILTER_LESS_OR_EQUAL;
import static org.braledex.opendj.io.Ldap.TYPE_FILTER_NOT;
import static org.braledex.opendj.io.Ldap.TYPE_FILTER_OR;
import static org.braledex.opendj.io.Ldap.TYPE_FILTER_PRESENT;
import static org.braledex.opendj.io.Ldap.TYPE_FILTER_SUBSTRINGS;
import static org.braledex.opendj.io.Ldap.TYPE_MATCHING_RULE;
import static org.braledex.opendj.io.Ldap.TYPE_MATCHING_RULE_DN_ATTRIBUTES;
import static org.braledex.opendj.io.Ldap.TYPE_MATCHING_RULE_TYPE;
import static org.braledex.opendj.io.Ldap.TYPE_MATCHING_RULE_VALUE;
import static org.braledex.opendj.io.Ldap.TYPE_REFERRAL;
import static org.braledex.opendj.io.Ldap.TYPE_SERVER_SASL_CREDENTIALS;
import static org.braledex.opendj.io.Ldap.TYPE_SUBSTRING_ANY;
import static org.braledex.opendj.io.Ldap.TYPE_SUBSTRING_FINAL;
import static org.braledex.opendj.io.Ldap.TYPE_SUBSTRING_INITIAL;

import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.controls.Control;
import org.braledex.opendj.ldap.messages.AbandonRequest;
import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.BindResult;
import org.braledex.opendj.ldap.messages.ExtendedRequest;
import org.braledex.opendj.ldap.messages.ExtendedResult;
import org.braledex.opendj.ldap.messages.LdapMessage;
import org.braledex.opendj.ldap.messages.ProtocolOp;
import org.braledex.opendj.ldap.messages.Result;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.messages.SearchResultEntry;
import org.braledex.opendj.ldap.messages.SearchResultReference;
import org.braledex.opendj.ldap.messages.UnbindRequest;

/**
 * Writes LDAP messages to an ASN.1 writer, as RFC 4511 encodes them. Each message is written under the protocol
 * operation type that it carries, so a plain result answering a request takes the response type of that request.
 * In LDAP v2 mode, the controls, the referrals and the server SASL credentials, which only LDAP v3 has, are left
 * out.
 */
public final class LdapWriter {
    private final Asn1Writer writer;
    /**
     * Derived once from the version number: 2 gives false and 3 gives true, and any value above 3
     * also counts as v3.
     */
    private final boolean isLdapV3;

    LdapWriter(final Asn1Writer writer, final int ldapVersion) {
        this.writer = writer;
        this.isLdapV3 = ldapVersion >= 3;
    }

    /**
     * Writes the provided message, with the controls of its protocol operation, as one LDAPMessage.
     *
     * @param message
     *            The message to be written.
     * @throws IllegalArgumentException
     *             If the protocol operation of the message is not one that this writer encodes.
     */
    public void writeLdapMessage(final LdapMessage message) {
        // The tag is taken from the message, not from the class of the operation, so one Result
        // class can be written as any of the plain response types.
        final ProtocolOp op = message.getProtocolOp();
        final byte type = message.getProtocolOpType();
        try (Asn1Writer sequence = writer.writeSequence()) {
            sequence.writeInteger(message.getMessageId());
            // The first matching instanceof branch wins, so an operation implementing more than
            // one of these types would be written by the earlier branch.
            if (op instanceof BindRequest bindRequest) {
                writeBindRequest(sequence, type, bindRequest);
            } else if (op instanceof SearchRequest searchRequest) {
                writeSearchRequest(sequence, type, searchRequest);
            } else if (op instanceof ExtendedRequest<?> extendedRequest) {
                try (Asn1Writer request = sequence.writeSequence(type)) {
                    request.writeOctetString(TYPE_EXTENDED_REQUEST_NAME, extendedRequest.getOid());
                    // The request name is required, but a null request value is left out entirely.
                    writeOptionalOctetString(request, TYPE_EXTENDED_REQUEST_VALUE, extendedRequest.getValue());
                }
            } else if (op instanceof AbandonRequest abandonRequest) {
                // An abandon request is a bare tagged integer holding the ID of the abandoned
                // request, with no enclosing sequence.
                sequence.writeInteger(type, abandonRequest.getRequestId());
            } else if (op instanceof UnbindRequest) {
                // An unbind request carries no content, only a NULL element under its tag.
                sequence.writeNull(type);
            } else if (op instanceof Result result) {
                writeResult(sequence, type, result);
            } else if (op instanceof SearchResultEntry entry) {
                writeSearchResultEntry(sequence, type, entry);
            } else if (op instanceof SearchResultReference reference) {
                try (Asn1Writer uris = sequence.writeSequence(type)) {
                    // Each URI becomes one untagged octet string, in list order.
                    reference.getUris().forEach(uris::writeOctetString);
                }
            } else {
                // The exception leaves the try-with-resources, so the outer sequence is still
                // closed after the message ID was written into it.
                throw new IllegalArgumentException("The protocol operation " + op + " cannot be written");
            }
            // An empty control list writes nothing rather than an empty controls element, and in
            // v2 mode the controls are dropped even when present.
            if (isLdapV3 && !op.getControls().isEmpty()) {
                writeControls(sequence, op);
            }
        }
    }

    private static void writeBindRequest(final Asn1Writer writer, final byte type, final BindRequest bindRequest) {
        try (Asn1Writer request = writer.writeSequence(type)) {
            // The version, name and authentication choice must stay in this order.
            request.writeInteger(bindRequest.getVersion());
            request.writeOctetString(bindRequest.getName());
            // The authentication choice is told apart only by its context tag: SASL is a sequence
            // of mechanism and optional credentials, simple is a single octet string.
            if (bindRequest.isSaslBindRequest()) {
                try (Asn1Writer sasl = request.writeSequence(TYPE_AUTHENTICATION_SASL)) {
                    sasl.writeOctetString(bindRequest.getSaslMechanism());
                    // Null credentials are omitted, which leaves a sequence holding only the
                    // mechanism name.
                    if (bindRequest.getSaslCredentials() != null) {
                        sasl.writeOctetString(bindRequest.getSaslCredentials());
                    }
                }
            } else {
                request.writeOctetString(TYPE_AUTHENTICATION_SIMPLE, bindRequest.getSimplePassword());
            }
        }
    }

    private static void writeSearchRequest(final Asn1Writer writer, final byte type,
                                           final SearchRequest searchRequest) {
        try (Asn1Writer request = writer.writeSequence(type)) {
            // The base DN is written as its string form, as an untagged octet string.
            request.writeOctetString(searchRequest.getName().toString());
            request.writeEnumerated(searchRequest.getScope().intValue());
            // The request has no alias dereferencing policy, so it is always neverDerefAliases.
            request.writeEnumerated(0);
            request.writeInteger(searchRequest.getSizeLimit());
            request.writeInteger(searchRequest.getTimeLimit());
            request.writeBoolean(searchRequest.isTypesOnly());
            // The filter sits between typesOnly and the attribute list, and writeFilter writes it
            // in place inside this request sequence.
            writeFilter(request, searchRequest.getFilter());
            try (Asn1Writer attributes = request.writeSequence()) {
                // An empty attribute list still writes an empty sequence, because the field is not
                // optional.
                searchRequest.getAttributes().forEach(attributes::writeOctetString);
            }
        }
    }

    /**
     * Recursion depth equals the nesting depth of the filter, one call per AND, OR or NOT level.
     */
    private static void writeFilter(final Asn1Writer writer, final Filter filter) {
        switch (filter.getFilterType()) {
        case AND, OR -> {
            // AND and OR share this branch, and the tag is chosen by testing the filter type
            // again.
            try (Asn1Writer subFilters = writer.writeSequence(
                    filter.getFilterType() == Filter.FilterType.AND ? TYPE_FILTER_AND : TYPE_FILTER_OR)) {
                filter.getSubFilters().forEach(subFilter -> writeFilter(subFilters, subFilter));
            }
        }
        case NOT -> {
            try (Asn1Writer not = writer.writeSequence(TYPE_FILTER_NOT)) {
                // NOT wraps exactly one sub-filter, which is written recursively inside it.
                writeFilter(not, filter.getNotSubFilter());
            }
        }
        case EQUALITY -> writeAssertion(writer, TYPE_FILTER_EQUALITY, filter);
        case GREATER_OR_EQUAL -> writeAssertion(writer, TYPE_FILTER_GREATER_OR_EQUAL, filter);
        case LESS_OR_EQUAL -> writeAssertion(writer, TYPE_FILTER_LESS_OR_EQUAL, filter);
        case APPROXIMATE -> writeAssertion(writer, TYPE_FILTER_APPROXIMATE, filter);
        // A present filter is only the attribute description, written as a tagged octet string
        // with no sequence.
        case PRESENT -> writer.writeOctetString(TYPE_FILTER_PRESENT, filter.getAttributeDescription());
        case SUBSTRINGS -> {
            try (Asn1Writer substringFilter = writer.writeSequence(TYPE_FILTER_SUBSTRINGS)) {
                substringFilter.writeOctetString(filter.getAttributeDescription());
                try (Asn1Writer substrings = substringFilter.writeSequence()) {
                    // The initial part appears at most once and first, and the final part appears
                    // at most once and last, with nulls omitted. For example, initial ab, any [cd]
                    // and final ef give three elements in that order.
                    writeOptionalOctetString(substrings, TYPE_SUBSTRING_INITIAL, filter.getSubstringsInitial());
                    for (final ByteString any : filter.getSubstringsAny()) {
                        substrings.writeOctetString(TYPE_SUBSTRING_ANY, any);
                    }
                    writeOptionalOctetString(substrings, TYPE_SUBSTRING_FINAL, filter.getSubstringsFinal());
                }
            }
        }
        case EXTENSIBLE -> {
            try (Asn1Writer assertion = writer.writeSequence(TYPE_FILTER_EXTENSIBLE)) {
                // The matching rule and the attribute type are each optional, but the assertion
                // value is always written.
                if (filter.getExtensibleMatchingRule() != null) {
                    assertion.writeOctetString(TYPE_MATCHING_RULE, filter.getExtensibleMatchingRule());
                }
                if (filter.getAttributeDescription() != null) {
                    assertion.writeOctetString(TYPE_MATCHING_RULE_TYPE, filter.getAttributeDescription());
                }
                assertion.writeOctetString(TYPE_MATCHING_RULE_VALUE, filter.getAssertionValue());
                // DEFAULT FALSE, so only true is written.
                if (filter.isDnAttributes()) {
                    assertion.writeBoolean(TYPE_MATCHING_RULE_DN_ATTRIBUTES, true);
                }
            }
        }
        }
    }

    /**
     * The four comparison filters share this shape: a sequence under the filter's tag holding the
     * attribute description, then the value.
     */
    private static void writeAssertion(final Asn1Writer writer, final byte type, final Filter filter) {
        try (Asn1Writer assertion = writer.writeSequence(type)) {
            assertion.writeOctetString(filter.getAttributeDescription());
            assertion.writeOctetString(filter.getAssertionValue());
        }
    }

    /**
     * Unlike the other helpers this one is an instance method, because it reads isLdapV3.
     */
    private void writeResult(final Asn1Writer writer, final byte type, final Result result) {
        try (Asn1Writer response = writer.writeSequence(type)) {
            response.writeEnumerated(result.getResultCode().intValue());
            response.writeOctetString(result.getMatchedDn());
            response.writeOctetString(result.getDiagnosticMessage());
            // Referrals are written only in v3 mode and only when there is at least one URI.
            if (isLdapV3 && !result.getReferralUris().isEmpty()) {
                try (Asn1Writer referral = response.writeSequence(TYPE_REFERRAL)) {
                    result.getReferralUris().forEach(referral::writeOctetString);
                }
            }
            // The fields after the LDAPResult depend on the response type, not on the class of the result.
            if (isLdapV3 && type == OP_TYPE_BIND_RESPONSE && result instanceof BindResult bindResult) {
                writeOptionalOctetString(response, TYPE_SERVER_SASL_CREDENTIALS,
                                         bindResult.getServerSaslCredentials());
            } else if (type == OP_TYPE_EXTENDED_RESPONSE && result instanceof ExtendedResult extendedResult) {
                if (extendedResult.getOid() != null) {
                    response.writeOctetString(TYPE_EXTENDED_RESPONSE_NAME, extendedResult.getOid());
                }
                writeOptionalOctetString(response, TYPE_EXTENDED_RESPONSE_VALUE, extendedResult.getValue());
            }
        }
    }

    /**
     * The entry DN is followed by a sequence of attributes. Each attribute is a sequence of its
     * description and a SET of its values.
     */
    private static void writeSearchResultEntry(final Asn1Writer writer, final byte type,
                                               final SearchResultEntry entry) {
        try (Asn1Writer response = writer.writeSequence(type)) {
            response.writeOctetString(entry.getName().toString());
            try (Asn1Writer attributes = response.writeSequence()) {
                for (final Attribute attribute : entry.getAllAttributes()) {
                    try (Asn1Writer partialAttribute = attributes.writeSequence()) {
                        partialAttribute.writeOctetString(attribute.getAttributeDescription().toString());
                        try (Asn1Writer values = partialAttribute.writeSet()) {
                            // An attribute with no values still writes its description followed by
                            // an empty set.
                            attribute.forEach(values::writeOctetString);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each control is a sequence of its OID, an optional criticality and an optional value, all
     * inside one sequence tagged TYPE_CONTROLS.
     */
    private static void writeControls(final Asn1Writer writer, final ProtocolOp op) {
        try (Asn1Writer controls = writer.writeSequence(TYPE_CONTROLS)) {
            for (final Control control : op.getControls()) {
                try (Asn1Writer sequence = controls.writeSequence()) {
                    sequence.writeOctetString(control.getOid());
                    // DEFAULT FALSE, so only true is written.
                    if (control.isCritical()) {
                        sequence.writeBoolean(true);
                    }
                    // The control value uses the universal octet string tag, since the control
                    // sequence holds no context tags.
                    writeOptionalOctetString(sequence, Asn1Tag.UNIVERSAL_OCTET_STRING_TYPE, control.getValue());
                }
            }
        }
    }

    /**
     * This is used for OPTIONAL fields, where a null value means the element is omitted, not
     * written empty.
     */
    private static void writeOptionalOctetString(final Asn1Writer writer, final byte type, final ByteString value) {
        if (value != null) {
            writer.writeOctetString(type, value);
        }
    }
}
