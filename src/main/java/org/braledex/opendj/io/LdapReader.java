/*
 * Decodes RFC 4511 LDAPMessage envelopes read from an Asn1Reader into request and response
 * objects. Each public read method opens the outer SEQUENCE, reads the message ID, peeks at the
 * protocol operation tag and passes it to a switch that picks a private decoder: bind, search with
 * its recursive filter, extended, result, entry or reference. The trailing controls are read last.
 * The only mutable state is rawDn. It is reset for each request and set by the bind and search
 * decoders, so that a request whose decoding fails becomes an invalid request that still carries
 * its DN. Response errors surface as DecodeException instead.
 */
package org.braledex.opendj.io;

import static com.braledex.opendj.ldap.CoreMessages.ERR_LDAP_BIND_AUTHENTICATION_UNSUPPORTED;
import static com.braledex.opendj.ldap.CoreMessages.ERR_LDAP_FILTER_TYPE_UNKNOWN;
import static com.braledex.opendj.ldap.CoreMessages.ERR_LDAP_OP_TYPE_UNSUPPORTED;
import static com.braledex.opendj.ldap.CoreMessages.ERR_LDAP_RESPONSE_INVALID;
import static com.braledex.opendj.ldap.CoreMessages.ERR_LDAP_SEARCH_SCOPE_INVALID;
import static org.braledex.opendj.io.Ldap.OP_TYPE_ABANDON_REQUEST;
import static org.braledex.opendj.io.Ldap.OP_TYPE_ADD_REQUEST;
import static org.braledex.opendj.io.Ldap.OP_TYPE_ADD_RESPONSE;
import static org.braledex.opendj.io.Ldap.OP_TYPE_BIND_REQUEST;
import static org.braledex.opendj.io.Ldap.OP_TYPE_BIND_RESPONSE;
import static org.braledex.opendj.io.Ldap.OP_TYPE_COMPARE_REQUEST;
import static org.braledex.opendj.io.Ldap.OP_TYPE_COMPARE_RESPONSE;
import static org.braledex.opendj.io.Ldap.OP_TYPE_DELETE_REQUEST;
import static org.braledex.opendj.io.Ldap.OP_TYPE_DELETE_RESPONSE;
import static org.braledex.opendj.io.Ldap.OP_TYPE_EXTENDED_REQUEST;
import static org.braledex.opendj.io.Ldap.OP_TYPE_EXTENDED_RESPONSE;
import static org.braledex.opendj.io.Ldap.OP_TYPE_MODIFY_DN_REQUEST;
import static org.braledex.opendj.io.Ldap.OP_TYPE_MODIFY_DN_RESPONSE;
import static org.braledex.opendj.io.Ldap.OP_TYPE_MODIFY_REQUEST;
import static org.braledex.opendj.io.Ldap.OP_TYPE_MODIFY_RESPONSE;
import static org.braledex.opendj.io.Ldap.OP_TYPE_SEARCH_REQUEST;
import static org.braledex.opendj.io.Ldap.OP_TYPE_SEARCH_RESULT_DONE;
import static org.braledex.opendj.io.Ldap.OP_TYPE_SEARCH_RESULT_ENTRY;
import static org.braledex.opendj.io.Ldap.OP_TYPE_SEARCH_RESULT_REFERENCE;
import static org.braledex.opendj.io.Ldap.OP_TYPE_UNBIND_REQUEST;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.LinkedAttribute;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.controls.Controls;
import org.braledex.opendj.ldap.messages.BindResult;
import org.braledex.opendj.ldap.messages.CancelExtendedRequest;
import org.braledex.opendj.ldap.messages.ExtendedResult;
import org.braledex.opendj.ldap.messages.LdapMessage;
import org.braledex.opendj.ldap.messages.ProtocolOp;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Request.RequestType;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.Responses;
import org.braledex.opendj.ldap.messages.Result;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.messages.SearchResultEntry;

/**
 * Reads LDAP messages, as RFC 4511 encodes them, from an ASN.1 reader over a stream which cannot be read again. One
 * reader serves the whole stream: {@link #hasMessageAvailable()} keeps a partly received message header between
 * calls, and once it returns {@code true}, one of the read methods reads that message.
 * <p>
 * Input which does not form a valid message, or a message longer than the maximum element size of the ASN.1
 * reader, fails with a {@link DecodeException}. A request whose envelope is valid but whose operation cannot be
 * decoded is read as an {@link org.braledex.opendj.ldap.messages.InvalidRequest}, so that the server can answer it.
 */
public final class LdapReader {
    /**
     * The stream-level reader; each message is a child reader taken from it with readSequence, so
     * a reader of this class must be the only consumer of its stream.
     */
    private final Asn1Reader reader;
    /** The DN of the request being read, kept for the invalid request that an error in the rest of it makes. */
    private String rawDn;

    /**
     * Package-private: instances come from Ldap.getReader, which passes only the ASN.1 reader, so
     * no decode option reaches this class.
     */
    LdapReader(final Asn1Reader reader) {
        this.reader = reader;
    }

    /**
     * Returns {@code true} if a whole message can be read without blocking. Never reads more bytes than the stream
     * has available.
     *
     * @return {@code true} if a whole message can be read without blocking.
     * @throws IOException
     *             If an error occurs while reading, or if the message is longer than the maximum element size.
     */
    public boolean hasMessageAvailable() throws IOException {
        // Delegates entirely to the ASN.1 reader, which holds the partly received header between
        // calls; the read methods must only be called after this returns true.
        return reader.elementAvailable();
    }

    /**
     * Reads the next message, which must carry a request. A request whose operation cannot be decoded, or whose type
     * is not supported, is read as an invalid request of that type, with a protocol error as the reason.
     *
     * @return The message, whose protocol operation is a {@link Request}.
     * @throws IOException
     *             If an error occurs while reading, or if the message is malformed or does not carry a request.
     */
    public LdapMessage readLdapRequestMessage() throws IOException {
        // The message is read through a child reader that try-with-resources closes when the
        // method ends, whether it returns or throws.
        try (Asn1Reader message = reader.readSequence(Asn1Tag.UNIVERSAL_SEQUENCE_TYPE)) {
            // RFC 4511 limits MessageID to 0 to 2^31-1, so a valid ID survives the cast from long
            // to int unchanged.
            final int messageId = (int) message.readInteger(Asn1Tag.UNIVERSAL_INTEGER_TYPE);
            // Peeking does not consume the tag, so readRequest can still read the operation
            // element with it.
            final byte type = message.peekType();
            // Called outside the inner try, so an unknown operation tag escapes as a
            // DecodeException instead of becoming an invalid request, because an invalid request
            // needs a request type.
            final RequestType requestType = requestTypeOf(type);
            // Cleared for each message so that a failing request without a DN, such as an extended
            // one, does not inherit the DN of an earlier bind or search.
            rawDn = null;
            Request request;
            try {
                request = readRequest(message, type);
                // Inside the try, so a malformed control also turns the whole request into an
                // invalid request instead of failing the stream.
                readControls(message, request);
            } catch (final DecodeException | LocalizedIllegalArgumentException e) {
                // A DecodeException marked fatal propagates unchanged; only the other failures are
                // turned into an invalid request.
                if (e instanceof DecodeException && ((DecodeException) e).isFatal()) {
                    throw e;
                }
                // rawDn is non-null only if a bind or search decoder got past its name. For
                // example, a search with scope value 7 sets rawDn before the scope check fails, so
                // the invalid search request keeps its base DN.
                request = Requests.newInvalidRequest(requestType, rawDn,
                        LdapException.newLdapException(ResultCode.PROTOCOL_ERROR, e));
            }
            // The raw operation tag is kept on the message next to the decoded request.
            return LdapMessage.newLdapMessage(messageId, type, request);
        }
    }

    /**
     * Reads the next message, which must carry a response.
     *
     * @return The message, whose protocol operation is a {@link Response}: a {@link Result} for the response types
     *         which end an operation.
     * @throws IOException
     *             If an error occurs while reading, or if the message is malformed or does not carry a response.
     */
    public LdapMessage readLdapResponseMessage() throws IOException {
        // Same envelope handling as for requests, but a bad response is not turned into an invalid
        // one: every failure escapes as an exception.
        try (Asn1Reader message = reader.readSequence(Asn1Tag.UNIVERSAL_SEQUENCE_TYPE)) {
            final int messageId = (int) message.readInteger(Asn1Tag.UNIVERSAL_INTEGER_TYPE);
            final byte type = message.peekType();
            final Response response;
            try {
                // An argument error from the response decoders, for example one raised by
                // Dn.valueOf on an entry name, is rewrapped below as a DecodeException.
                response = readResponse(message, type);
            } catch (final LocalizedIllegalArgumentException e) {
                throw DecodeException.error(ERR_LDAP_RESPONSE_INVALID.get(e.getMessage()), e);
            }
            // Controls are read outside the try, so only errors from the operation get the
            // ERR_LDAP_RESPONSE_INVALID wrapping.
            readControls(message, response);
            return LdapMessage.newLdapMessage(messageId, type, response);
        }
    }

    /**
     * Reads the message ID and the protocol operation type of the next message, which must carry a response, and
     * skips the rest. As the operation is not decoded, a result reads as a success with no other field, and an entry
     * or a reference as an empty one.
     *
     * @return The message, whose protocol operation is a {@link Response}: a {@link Result} for the response types
     *         which end an operation.
     * @throws IOException
     *             If an error occurs while reading, or if the message is malformed or does not carry a response.
     */
    public LdapMessage readMinimalResponseMessage() throws IOException {
        // Only the envelope, the ID and the peeked tag are read; the operation element itself is
        // not decoded here.
        try (Asn1Reader message = reader.readSequence(Asn1Tag.UNIVERSAL_SEQUENCE_TYPE)) {
            final int messageId = (int) message.readInteger(Asn1Tag.UNIVERSAL_INTEGER_TYPE);
            final byte type = message.peekType();
            // The response's content is not decoded, so each result comes back as SUCCESS and each
            // entry or reference is empty, whatever the message really held.
            final Response response = switch (type) {
            case OP_TYPE_BIND_RESPONSE -> Responses.newBindResult(ResultCode.SUCCESS);
            case OP_TYPE_EXTENDED_RESPONSE -> Responses.newGenericExtendedResult(ResultCode.SUCCESS);
            case OP_TYPE_SEARCH_RESULT_DONE, OP_TYPE_MODIFY_RESPONSE, OP_TYPE_ADD_RESPONSE, OP_TYPE_DELETE_RESPONSE,
                    OP_TYPE_MODIFY_DN_RESPONSE, OP_TYPE_COMPARE_RESPONSE -> Responses.newResult(ResultCode.SUCCESS);
            case OP_TYPE_SEARCH_RESULT_ENTRY -> Responses.newSearchResultEntry(Dn.emptyDn());
            case OP_TYPE_SEARCH_RESULT_REFERENCE -> Responses.newSearchResultReference(List.of());
            // Masking with 0xFF reports the tag as an unsigned number: 0x99 is shown as 153 and
            // not as -103.
            default -> throw DecodeException.error(ERR_LDAP_OP_TYPE_UNSUPPORTED.get(type & 0xFF));
            };
            return LdapMessage.newLdapMessage(messageId, type, response);
        }
    }

    /**
     * Maps every request tag listed in Ldap to its type, including add, delete, modify, modify DN
     * and compare, which readRequest does not decode, so those still get their own type on the
     * invalid request.
     */
    private static RequestType requestTypeOf(final byte type) throws DecodeException {
        return switch (type) {
        case OP_TYPE_BIND_REQUEST -> RequestType.BIND;
        case OP_TYPE_UNBIND_REQUEST -> RequestType.UNBIND;
        case OP_TYPE_SEARCH_REQUEST -> RequestType.SEARCH;
        case OP_TYPE_MODIFY_REQUEST -> RequestType.MODIFY;
        case OP_TYPE_ADD_REQUEST -> RequestType.ADD;
        case OP_TYPE_DELETE_REQUEST -> RequestType.DELETE;
        case OP_TYPE_MODIFY_DN_REQUEST -> RequestType.MODIFY_DN;
        case OP_TYPE_COMPARE_REQUEST -> RequestType.COMPARE;
        case OP_TYPE_ABANDON_REQUEST -> RequestType.ABANDON;
        case OP_TYPE_EXTENDED_REQUEST -> RequestType.EXTENDED;
        default -> throw DecodeException.error(ERR_LDAP_OP_TYPE_UNSUPPORTED.get(type & 0xFF));
        };
    }

    /**
     * Only five request kinds are decoded; abandon and unbind use primitive tags (0x50 and 0x42
     * have the constructed bit 0x20 clear), so they are read directly from the message and not as
     * sequences.
     */
    private Request readRequest(final Asn1Reader message, final byte type) throws IOException {
        switch (type) {
        case OP_TYPE_BIND_REQUEST:
            return readBindRequest(message);
        case OP_TYPE_SEARCH_REQUEST:
            return readSearchRequest(message);
        case OP_TYPE_EXTENDED_REQUEST:
            return readExtendedRequest(message);
        case OP_TYPE_ABANDON_REQUEST:
            // The abandon request's content is the MessageID of the operation to abandon, cast to
            // int like the message's own ID.
            return Requests.newAbandonRequest((int) message.readInteger());
        case OP_TYPE_UNBIND_REQUEST:
            // The unbind request is a NULL element; reading it consumes it, so that controls after
            // it can be found.
            message.readNull();
            return Requests.newUnbindRequest();
        default:
            // Add, delete, modify, modify DN and compare requests are read as invalid requests.
            throw DecodeException.error(ERR_LDAP_OP_TYPE_UNSUPPORTED.get(type & 0xFF));
        }
    }

    /**
     * BindRequest is SEQUENCE { version, name, authentication CHOICE }; the version is passed on
     * as read, without a range check here.
     */
    private Request readBindRequest(final Asn1Reader message) throws IOException {
        try (Asn1Reader request = message.readSequence()) {
            final int version = (int) request.readInteger(Asn1Tag.UNIVERSAL_INTEGER_TYPE);
            // Stored in the field before the authentication choice is decoded, so a bind that
            // fails later still names its DN.
            rawDn = request.readOctetStringAsString();
            final byte authenticationType = request.peekType();
            if (authenticationType == TYPE_AUTHENTICATION_SIMPLE) {
                // Simple authentication is a primitive [0] octet string holding the password,
                // handed over as a byte array.
                return Requests.newSimpleBindRequest(rawDn, request.readOctetString().toByteArray())
                        .setVersion(version);
            } else if (authenticationType == TYPE_AUTHENTICATION_SASL) {
                try (Asn1Reader sasl = request.readSequence()) {
                    final String mechanism = sasl.readOctetStringAsString();
                    // Credentials are optional in SaslCredentials: when absent, null is passed,
                    // which is distinct from credentials of zero length.
                    final ByteString credentials = sasl.hasNextElement() ? sasl.readOctetString() : null;
                    return Requests.newSaslBindRequest(rawDn, mechanism, credentials).setVersion(version);
                }
            }
            // Any other authentication tag fails, for example 0x81, which the switch above does
            // not handle.
            throw DecodeException.error(ERR_LDAP_BIND_AUTHENTICATION_UNSUPPORTED.get(authenticationType & 0xFF));
        }
    }

    /**
     * SearchRequest fields are read strictly in RFC 4511 order: base, scope, alias dereferencing,
     * size limit, time limit, types-only flag, filter, attribute list.
     */
    private Request readSearchRequest(final Asn1Reader message) throws IOException {
        try (Asn1Reader request = message.readSequence()) {
            rawDn = request.readOctetStringAsString();
            // Parsed after rawDn is set, so a base DN that Dn.valueOf rejects still reaches the
            // invalid request as raw text.
            final Dn name = Dn.valueOf(rawDn);
            final int scopeValue = request.readEnumerated();
            // SearchScope.valueOf returns null for a value it does not know; the null check turns
            // that into a decode error.
            final SearchScope scope = SearchScope.valueOf(scopeValue);
            if (scope == null) {
                throw DecodeException.error(ERR_LDAP_SEARCH_SCOPE_INVALID.get(scopeValue));
            }
            // The request has no alias dereferencing policy, so it is dropped.
            request.readEnumerated();
            final int sizeLimit = (int) request.readInteger(Asn1Tag.UNIVERSAL_INTEGER_TYPE);
            final int timeLimit = (int) request.readInteger(Asn1Tag.UNIVERSAL_INTEGER_TYPE);
            final boolean typesOnly = request.readBoolean(Asn1Tag.UNIVERSAL_BOOLEAN_TYPE);
            // The filter is read here, between typesOnly and the attribute list, because the
            // elements must be consumed in wire order.
            final SearchRequest searchRequest = Requests.newSearchRequest(name, scope, readFilter(request))
                    .setSizeLimit(sizeLimit)
                    .setTimeLimit(timeLimit)
                    .setTypesOnly(typesOnly);
            try (Asn1Reader attributes = request.readSequence(Asn1Tag.UNIVERSAL_SEQUENCE_TYPE)) {
                // An empty attribute list adds nothing, leaving the request with no requested
                // attributes.
                while (attributes.hasNextElement()) {
                    searchRequest.addAttribute(attributes.readOctetStringAsString());
                }
            }
            return searchRequest;
        }
    }

    /**
     * Decodes one Filter CHOICE by its tag and recurses for AND, OR and NOT, so nesting depth
     * equals recursion depth.
     */
    private static Filter readFilter(final Asn1Reader reader) throws IOException {
        final byte type = reader.peekType();
        switch (type) {
        case TYPE_FILTER_AND:
        case TYPE_FILTER_OR:
            // An empty set is accepted: the loop runs zero times and Filter.and or Filter.or gets
            // an empty list.
            try (Asn1Reader subFilterReader = reader.readSequence()) {
                final List<Filter> subFilters = new ArrayList<>();
                while (subFilterReader.hasNextElement()) {
                    subFilters.add(readFilter(subFilterReader));
                }
                return type == TYPE_FILTER_AND ? Filter.and(subFilters) : Filter.or(subFilters);
            }
        case TYPE_FILTER_NOT:
            // The NOT tag wraps exactly one inner filter, which is read by recursion inside that
            // element.
            try (Asn1Reader not = reader.readSequence()) {
                return Filter.not(readFilter(not));
            }
        case TYPE_FILTER_EQUALITY:
        case TYPE_FILTER_GREATER_OR_EQUAL:
        case TYPE_FILTER_LESS_OR_EQUAL:
        case TYPE_FILTER_APPROXIMATE:
            // These four choices share the AttributeValueAssertion layout: an attribute
            // description, then an assertion value.
            try (Asn1Reader assertion = reader.readSequence()) {
                final String attributeDescription = assertion.readOctetStringAsString();
                final ByteString assertionValue = assertion.readOctetString();
                return switch (type) {
                case TYPE_FILTER_EQUALITY -> Filter.equality(attributeDescription, assertionValue);
                case TYPE_FILTER_GREATER_OR_EQUAL -> Filter.greaterOrEqual(attributeDescription, assertionValue);
                case TYPE_FILTER_LESS_OR_EQUAL -> Filter.lessOrEqual(attributeDescription, assertionValue);
                // The outer case admits only four tags, so the default branch can only be the
                // approximate match.
                default -> Filter.approximate(attributeDescription, assertionValue);
                };
            }
        case TYPE_FILTER_PRESENT:
            // Present is a primitive [7] whose content is the attribute description itself, so it
            // is read without opening a sequence.
            return Filter.present(reader.readOctetStringAsString());
        case TYPE_FILTER_SUBSTRINGS:
            return readSubstringsFilter(reader);
        case TYPE_FILTER_EXTENSIBLE:
            // MatchingRuleAssertion: the matching rule [1] and type [2] are optional and come back
            // null when absent, the match value [3] is required, and dnAttributes [4] is false
            // when no element is left.
            try (Asn1Reader assertion = reader.readSequence()) {
                final String matchingRule = readOptionalOctetString(assertion, TYPE_MATCHING_RULE);
                final String attributeDescription = readOptionalOctetString(assertion, TYPE_MATCHING_RULE_TYPE);
                final ByteString assertionValue = assertion.readOctetString(TYPE_MATCHING_RULE_VALUE);
                final boolean dnAttributes = assertion.hasNextElement()
                        && assertion.readBoolean(TYPE_MATCHING_RULE_DN_ATTRIBUTES);
                return Filter.extensible(matchingRule, attributeDescription, assertionValue, dnAttributes);
            }
        default:
            throw DecodeException.error(ERR_LDAP_FILTER_TYPE_UNKNOWN.get(type & 0xFF));
        }
    }

    /**
     * SubstringFilter is SEQUENCE { type, SEQUENCE OF substring CHOICE }, each choice chosen by
     * its tag.
     */
    private static Filter readSubstringsFilter(final Asn1Reader reader) throws IOException {
        try (Asn1Reader substringFilter = reader.readSequence()) {
            final String attributeDescription = substringFilter.readOctetStringAsString();
            ByteString initialSubstring = null;
            final List<ByteString> anySubstrings = new ArrayList<>();
            ByteString finalSubstring = null;
            try (Asn1Reader substrings = substringFilter.readSequence(Asn1Tag.UNIVERSAL_SEQUENCE_TYPE)) {
                while (substrings.hasNextElement()) {
                    final byte type = substrings.peekType();
                    if (type == TYPE_SUBSTRING_INITIAL) {
                        // A second initial element replaces the first; the same holds for final,
                        // and the order of the choices is not checked.
                        initialSubstring = substrings.readOctetString();
                    } else if (type == TYPE_SUBSTRING_ANY) {
                        // Any substrings keep the order in which they arrive, which matters for
                        // matching.
                        anySubstrings.add(substrings.readOctetString());
                    } else if (type == TYPE_SUBSTRING_FINAL) {
                        finalSubstring = substrings.readOctetString();
                    } else {
                        // Any other tag in the list fails the whole filter.
                        throw DecodeException.error(ERR_LDAP_FILTER_TYPE_UNKNOWN.get(type & 0xFF));
                    }
                }
            }
            return Filter.substrings(attributeDescription, initialSubstring, anySubstrings, finalSubstring);
        }
    }

    /**
     * ExtendedRequest is SEQUENCE { requestName [0], requestValue [1] OPTIONAL }; a missing value
     * is passed on as null.
     */
    private static Request readExtendedRequest(final Asn1Reader message) throws IOException {
        try (Asn1Reader request = message.readSequence()) {
            final String oid = request.readOctetString(TYPE_EXTENDED_REQUEST_NAME).toString();
            final ByteString value = request.hasNextElement()
                    ? request.readOctetString(TYPE_EXTENDED_REQUEST_VALUE) : null;
            // A cancel request is only recognised when it has a value; without one it falls
            // through to the generic extended request.
            if (CancelExtendedRequest.OID.equals(oid) && value != null) {
                // The value is SEQUENCE { cancelID MessageID }.
                try (Asn1Reader cancel = Asn1.getReader(value).readSequence(Asn1Tag.UNIVERSAL_SEQUENCE_TYPE)) {
                    return Requests.newCancelExtendedRequest((int) cancel.readInteger(Asn1Tag.UNIVERSAL_INTEGER_TYPE));
                }
            }
            return Requests.newGenericExtendedRequest(oid, value);
        }
    }

    /**
     * Every response that ends an operation shares the LDAPResult layout and goes to readResult;
     * entries and references have layouts of their own.
     */
    private static Response readResponse(final Asn1Reader message, final byte type) throws IOException {
        switch (type) {
        case OP_TYPE_BIND_RESPONSE:
        case OP_TYPE_EXTENDED_RESPONSE:
        case OP_TYPE_SEARCH_RESULT_DONE:
        case OP_TYPE_MODIFY_RESPONSE:
        case OP_TYPE_ADD_RESPONSE:
        case OP_TYPE_DELETE_RESPONSE:
        case OP_TYPE_MODIFY_DN_RESPONSE:
        case OP_TYPE_COMPARE_RESPONSE:
            return readResult(message, type);
        case OP_TYPE_SEARCH_RESULT_ENTRY:
            return readSearchResultEntry(message);
        case OP_TYPE_SEARCH_RESULT_REFERENCE:
            // A SearchResultReference is a SEQUENCE OF URI; the URIs are kept in order, and an
            // empty sequence gives an empty list.
            try (Asn1Reader uris = message.readSequence()) {
                final List<String> uriList = new ArrayList<>();
                while (uris.hasNextElement()) {
                    uriList.add(uris.readOctetStringAsString());
                }
                return Responses.newSearchResultReference(uriList);
            }
        default:
            throw DecodeException.error(ERR_LDAP_OP_TYPE_UNSUPPORTED.get(type & 0xFF));
        }
    }

    private static Result readResult(final Asn1Reader message, final byte type) throws IOException {
        try (Asn1Reader response = message.readSequence()) {
            final ResultCode resultCode = ResultCode.valueOf(response.readEnumerated());
            // The tag picks the result class, so the bind and extended branches below can add
            // their own trailing fields.
            final Result result = type == OP_TYPE_BIND_RESPONSE ? Responses.newBindResult(resultCode)
                    : type == OP_TYPE_EXTENDED_RESPONSE ? Responses.newGenericExtendedResult(resultCode)
                    : Responses.newResult(resultCode);
            // matchedDN and diagnosticMessage are required by LDAPResult and are read
            // unconditionally, possibly as empty strings.
            result.setMatchedDn(response.readOctetStringAsString());
            result.setDiagnosticMessage(response.readOctetStringAsString());
            // The referral [3] is optional and recognised only by its tag; its URIs are appended
            // to the result's referral list.
            if (response.hasNextElement() && response.peekType() == TYPE_REFERRAL) {
                try (Asn1Reader referral = response.readSequence()) {
                    while (referral.hasNextElement()) {
                        result.getReferralUris().add(referral.readOctetStringAsString());
                    }
                }
            }
            // For a bind result, any element left after the referral is read as serverSaslCreds
            // [7].
            if (result instanceof BindResult bindResult && response.hasNextElement()) {
                bindResult.setServerSaslCredentials(response.readOctetString(TYPE_SERVER_SASL_CREDENTIALS));
            } else if (result instanceof ExtendedResult extendedResult) {
                // For an extended result, responseName [10] is optional and becomes null when
                // absent; anything left after it is read as responseValue [11].
                extendedResult.setOid(readOptionalOctetString(response, TYPE_EXTENDED_RESPONSE_NAME));
                if (response.hasNextElement()) {
                    extendedResult.setValue(response.readOctetString(TYPE_EXTENDED_RESPONSE_VALUE));
                }
            }
            return result;
        }
    }

    /**
     * SearchResultEntry is SEQUENCE { objectName, SEQUENCE OF PartialAttribute }, where each
     * PartialAttribute holds a type and a SET OF values.
     */
    private static SearchResultEntry readSearchResultEntry(final Asn1Reader message) throws IOException {
        try (Asn1Reader response = message.readSequence()) {
            // Dn.valueOf may throw an argument exception, which readLdapResponseMessage turns into
            // a DecodeException.
            final SearchResultEntry entry = Responses.newSearchResultEntry(
                    Dn.valueOf(response.readOctetStringAsString()));
            try (Asn1Reader attributes = response.readSequence(Asn1Tag.UNIVERSAL_SEQUENCE_TYPE)) {
                while (attributes.hasNextElement()) {
                    try (Asn1Reader partialAttribute = attributes.readSequence(Asn1Tag.UNIVERSAL_SEQUENCE_TYPE)) {
                        final LinkedAttribute attribute = new LinkedAttribute(
                                partialAttribute.readOctetStringAsString());
                        // The values are a SET, so they are read with readSet and not with the
                        // sequence tag.
                        try (Asn1Reader values = partialAttribute.readSet()) {
                            while (values.hasNextElement()) {
                                attribute.add(values.readOctetString());
                            }
                        }
                        // Attributes are added to the entry in the order they arrive.
                        entry.addAttribute(attribute);
                    }
                }
            }
            return entry;
        }
    }

    /** Reads the controls which may end the message, adding them to the provided protocol operation. */
    private static void readControls(final Asn1Reader message, final ProtocolOp op) throws IOException {
        // Controls are optional [0]: with no element left, or a different tag, the method returns
        // and adds nothing.
        if (!message.hasNextElement() || message.peekType() != TYPE_CONTROLS) {
            return;
        }
        try (Asn1Reader controls = message.readSequence()) {
            while (controls.hasNextElement()) {
                // Control is SEQUENCE { controlType, criticality BOOLEAN DEFAULT FALSE,
                // controlValue OPTIONAL }.
                try (Asn1Reader control = controls.readSequence(Asn1Tag.UNIVERSAL_SEQUENCE_TYPE)) {
                    final String oid = control.readOctetStringAsString();
                    // Criticality is read only when the next tag is the universal boolean; a
                    // control carrying just an OID and a value peeks the octet string tag and
                    // stays non-critical.
                    final boolean isCritical = control.hasNextElement()
                            && control.peekType() == Asn1Tag.UNIVERSAL_BOOLEAN_TYPE && control.readBoolean();
                    final ByteString value = control.hasNextElement()
                            ? control.readOctetString(Asn1Tag.UNIVERSAL_OCTET_STRING_TYPE) : null;
                    // Each control is appended to the operation's control list, so the order
                    // received is kept.
                    op.getControls().add(Controls.newGenericControl(oid, isCritical, value));
                }
            }
        }
    }

    /**
     * When the next tag differs or nothing is left, returns null without consuming anything, so
     * the caller can then read the following field.
     */
    private static String readOptionalOctetString(final Asn1Reader reader, final byte type) throws IOException {
        return reader.hasNextElement() && reader.peekType() == type ? reader.readOctetStringAsString() : null;
    }
}
