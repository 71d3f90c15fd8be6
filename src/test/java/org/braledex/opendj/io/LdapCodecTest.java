/*
 * Round-trips LDAP messages through the version-aware writer and the stream reader, and checks
 * what comes back. Each message is encoded to bytes by write and fed to a GrowingInputStream,
 * which, like a socket buffer, exposes only the bytes appended so far. It is then read back with
 * the reader built by reader. fieldsOf reduces both the written and the read message to their wire
 * fields so that equals can compare them. The reader is tested with whole messages, one byte at a
 * time, with two messages back to back, at protocol version 2, and with malformed, oversized,
 * truncated and undecodable input.
 */
package org.braledex.opendj.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.DecodeOptions;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.controls.Control;
import org.braledex.opendj.ldap.controls.Controls;
import org.braledex.opendj.ldap.messages.AbandonRequest;
import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.BindResult;
import org.braledex.opendj.ldap.messages.CancelExtendedRequest;
import org.braledex.opendj.ldap.messages.ExtendedRequest;
import org.braledex.opendj.ldap.messages.ExtendedResult;
import org.braledex.opendj.ldap.messages.InvalidRequest;
import org.braledex.opendj.ldap.messages.LdapMessage;
import org.braledex.opendj.ldap.messages.ProtocolOp;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Request.RequestType;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.Responses;
import org.braledex.opendj.ldap.messages.Result;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.messages.SearchResultEntry;
import org.braledex.opendj.ldap.messages.SearchResultReference;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class LdapCodecTest {

    /**
     * A critical control with a value, attached to the simple bind, the search request and the
     * version 2 bind result, so control encoding is checked on both requests and responses.
     */
    private static final Control CONTROL = Controls.newGenericControl("1.2.3", true, bytes("control value"));

    /**
     * Supplies one message per parameterized run, covering bind, search, extended, abandon and
     * unbind requests along with their results. Message IDs pair each response with the request it
     * answers.
     */
    static List<LdapMessage> messages() {
        // Nests every filter choice at least once: and, or, not, equality, approximate, present,
        // both ordering matches, substrings with and without an initial part and any parts, and
        // extensible matches with and without an attribute and with the dnAttributes flag both on
        // and off. Filters are compared by their string form, so an asterisk in the equality value
        // that came back as a substring filter would show up as a difference.
        final Filter everyChoice = Filter.and(List.of(
                Filter.or(List.of(Filter.equality("cn", "a*b"), Filter.approximate("sn", "smith"))),
                Filter.not(Filter.present("mail")),
                Filter.greaterOrEqual("age", 18),
                Filter.lessOrEqual("age", 65),
                Filter.substrings("cn", "in", List.of("any1", "any2"), "fin"),
                Filter.substrings("cn", null, List.of(), "fin"),
                Filter.extensible("caseExactMatch", "ou", "x", true),
                Filter.extensible("2.5.13.2", null, "y", false)));
        // Sets two attributes, both limits, types-only and a control, so that each of these
        // optional search fields is encoded and compared.
        final LdapMessage search = LdapMessage.newRequestMessage(3,
                Requests.newSearchRequest(Dn.valueOf("dc=example,dc=com"), SearchScope.WHOLE_SUBTREE, everyChoice)
                        .addAttribute("cn", "+")
                        .setSizeLimit(1)
                        .setTimeLimit(30)
                        .setTypesOnly(true)
                        .addControl(CONTROL));
        // Sent as a response to the search above, so it shares message ID 3.
        final SearchResultEntry entry = Responses.newSearchResultEntry(Dn.valueOf("cn=a,dc=example,dc=com"));
        // A value long enough for a length on two bytes.
        entry.addAttribute("description", "x".repeat(300));
        entry.addAttribute("objectClass", "top", "person");
        // A referral result carrying a matched DN, a diagnostic message, one referral URI and a
        // non-critical control whose value is null, so the optional parts of a result are all
        // present.
        final Result searchDone = Responses.newResult(ResultCode.REFERRAL)
                .setMatchedDn("dc=example,dc=com")
                .setDiagnosticMessage("elsewhere");
        searchDone.getReferralUris().add("ldap://other/");
        searchDone.getControls().add(Controls.newGenericControl("1.2.4", false, null));
        // Written with an explicit op type and message ID 2 to match the SASL bind request, and it
        // carries server SASL credentials so that field is compared too.
        final BindResult bindResult = Responses.newBindResult(ResultCode.SASL_BIND_IN_PROGRESS)
                .setServerSaslCredentials(bytes("challenge"))
                .setDiagnosticMessage("continue");
        // A StartTLS request with no value; its response below comes from newResponseMessage, so
        // it shares message ID 4.
        final LdapMessage startTls = LdapMessage.newRequestMessage(4, Requests.newStartTlsExtendedRequest(null));
        // The SASL bind uses an empty name. The result with message ID 0 answers no request, as an
        // unsolicited notification does. The generic extended request and result at ID 6 carry an
        // OID and a value in each direction.
        return List.of(
                LdapMessage.newRequestMessage(1,
                        Requests.newSimpleBindRequest("cn=admin", "secret".getBytes(StandardCharsets.UTF_8))
                                .addControl(CONTROL)),
                LdapMessage.newRequestMessage(2, Requests.newSaslBindRequest("", "DIGEST-MD5", bytes("response"))),
                LdapMessage.newLdapMessage(2, (byte) 0x61, bindResult),
                search,
                search.newResponseMessage(entry),
                search.newResponseMessage(Responses.newSearchResultReference(List.of("ldap://a/", "ldap://b/"))),
                search.newResponseMessage(searchDone),
                startTls,
                startTls.newResponseMessage(Responses.newStartTlsExtendedResult(ResultCode.SUCCESS, null)),
                LdapMessage.newRequestMessage(5, Requests.newCancelExtendedRequest(3)),
                LdapMessage.newResponseMessage(0, Responses.newGenericExtendedResult(ResultCode.UNAVAILABLE)
                        .setOid("1.3.6.1.4.1.1466.20036")
                        .setDiagnosticMessage("shutting down")),
                LdapMessage.newRequestMessage(6, Requests.newGenericExtendedRequest("1.2.5", bytes("request"))),
                LdapMessage.newResponseMessage(6, Responses.newGenericExtendedResult(ResultCode.SUCCESS)
                        .setOid("1.2.5")
                        .setValue(bytes("response"))),
                LdapMessage.newRequestMessage(7, Requests.newAbandonRequest(3)),
                LdapMessage.newRequestMessage(8, Requests.newUnbindRequest()));
    }

    /**
     * Each message must read back with the same wire fields whether all its bytes arrive at once
     * or one at a time.
     */
    @ParameterizedTest
    @MethodSource("messages")
    void messageReadsBackWholeAndInPieces(final LdapMessage message) throws IOException {
        // Encodes at protocol version 3, so no field is left out.
        final byte[] encoded = write(3, message);

        final GrowingInputStream whole = new GrowingInputStream();
        // Every reader in these tests gets a maximum element size of 0, except the one whose
        // message is meant to fail as oversized.
        final LdapReader wholeReader = reader(whole, 0);
        whole.append(encoded);
        assertTrue(wholeReader.hasMessageAvailable());
        // read picks request or response decoding based on the written message, and the two field
        // lists must match exactly.
        assertEquals(fieldsOf(message), fieldsOf(read(wholeReader, message)));
        // The only message has been consumed, so no further message may be reported.
        assertFalse(wholeReader.hasMessageAvailable());

        // One byte at a time: the reader keeps the partial header and never reads past available().
        final GrowingInputStream pieces = new GrowingInputStream();
        final LdapReader piecesReader = reader(pieces, 0);
        // Every prefix that is short of the last byte must leave hasMessageAvailable false, even
        // once the tag and length are complete. Because GrowingInputStream throws on reads past
        // available(), any over-read fails here.
        for (int i = 0; i < encoded.length - 1; i++) {
            pieces.append(Arrays.copyOfRange(encoded, i, i + 1));
            assertFalse(piecesReader.hasMessageAvailable());
        }
        // The final byte completes the message.
        pieces.append(Arrays.copyOfRange(encoded, encoded.length - 1, encoded.length));
        assertTrue(piecesReader.hasMessageAvailable());
        assertEquals(fieldsOf(message), fieldsOf(read(piecesReader, message)));
    }

    @Test
    void twoMessagesInOneBufferAreReadInTurnFullyOrMinimally() throws IOException {
        // Both messages use ID 4, as the entry and the done result of one search would.
        final LdapMessage entry = LdapMessage.newLdapMessage(4, (byte) 0x64,
                Responses.newSearchResultEntry(Dn.valueOf("dc=example")));
        final LdapMessage done = LdapMessage.newLdapMessage(4, (byte) 0x65,
                Responses.newResult(ResultCode.SIZE_LIMIT_EXCEEDED));
        // Runs the same check through the full response reader and through the minimal one.
        for (final boolean minimal : new boolean[] { false, true }) {
            final GrowingInputStream stream = new GrowingInputStream();
            final LdapReader reader = reader(stream, 0);
            // Both messages are in the buffer before the first read, so reading the first must
            // stop at its own end and leave the second intact.
            stream.append(write(3, entry));
            stream.append(write(3, done));
            assertTrue(reader.hasMessageAvailable());
            final LdapMessage first = minimal ? reader.readMinimalResponseMessage() : reader.readLdapResponseMessage();
            assertInstanceOf(SearchResultEntry.class, first.getProtocolOp());
            assertTrue(reader.hasMessageAvailable());
            final LdapMessage second = minimal ? reader.readMinimalResponseMessage() : reader.readLdapResponseMessage();
            // The second message keeps its own ID and op type after the first has been consumed.
            assertEquals(4, second.getMessageId());
            assertEquals(0x65, second.getProtocolOpType());
            assertInstanceOf(Result.class, second.getProtocolOp());
            // After two reads the buffer is empty.
            assertFalse(reader.hasMessageAvailable());
        }
    }

    @Test
    void version2LeavesOutTheV3Fields() throws IOException {
        // SASL credentials, referrals and controls exist only in version 3.
        final BindResult result = Responses.newBindResult(ResultCode.SUCCESS)
                .setServerSaslCredentials(bytes("creds"));
        result.getReferralUris().add("ldap://other/");
        result.getControls().add(CONTROL);
        final GrowingInputStream stream = new GrowingInputStream();
        // With version 2 the writer leaves these fields out, so the reader finds null credentials
        // and empty lists.
        stream.append(write(2, LdapMessage.newLdapMessage(1, (byte) 0x61, result)));
        final BindResult read = reader(stream, 0).readLdapResponseMessage().getProtocolOp();
        assertNull(read.getServerSaslCredentials());
        assertTrue(read.getReferralUris().isEmpty());
        assertTrue(read.getControls().isEmpty());
    }

    @Test
    void malformedOrOversizedInputFailsAndAnUndecodableRequestIsInvalid() throws IOException {
        // A SET where the LDAPMessage SEQUENCE is expected, and a response read as a request.
        final GrowingInputStream malformed = new GrowingInputStream();
        malformed.append(new byte[] { 0x31, 0x05, 0x02, 0x01, 0x01, 0x42, 0x00 });
        assertThrows(DecodeException.class, () -> reader(malformed, 0).readLdapRequestMessage());
        final GrowingInputStream response = new GrowingInputStream();
        response.append(write(3, LdapMessage.newLdapMessage(1, (byte) 0x65, Responses.newResult(ResultCode.SUCCESS))));
        // A well-formed response message is refused by the request reader.
        assertThrows(DecodeException.class, () -> reader(response, 0).readLdapRequestMessage());

        final byte[] search = write(3, LdapMessage.newRequestMessage(1,
                Requests.newSearchRequest("dc=example", SearchScope.BASE_OBJECT)));
        final GrowingInputStream oversized = new GrowingInputStream();
        oversized.append(search);
        // With a maximum element size three bytes below the encoded length, the failure already
        // comes from hasMessageAvailable, before any read.
        assertThrows(DecodeException.class, () -> reader(oversized, search.length - 3).hasMessageAvailable());
        final InputStream truncated = new ByteArrayInputStream(Arrays.copyOf(search, search.length - 3));
        // A ByteArrayInputStream ends three bytes early instead of waiting for more, so the read
        // fails with DecodeException.
        assertThrows(DecodeException.class, () -> reader(truncated, 0).readLdapRequestMessage());

        // A search request with the invalid scope 9, then an unbind request.
        final ByteString invalidSearch = Asn1.writeAsn1Sequence(message -> {
            // The outer sequence holds message ID 9, then a search op that stops after its base DN
            // and scope, with no filter or attribute list.
            message.writeInteger(9);
            try (Asn1Writer request = message.writeSequence((byte) 0x63)) {
                request.writeOctetString("dc=example");
                request.writeEnumerated(9);
            }
        });
        final GrowingInputStream stream = new GrowingInputStream();
        final LdapReader reader = reader(stream, 0);
        stream.append(invalidSearch.toByteArray());
        // An unbind follows in the same buffer to show that reading resumes at the next message
        // after an invalid one.
        stream.append(write(3, LdapMessage.newRequestMessage(10, Requests.newUnbindRequest())));
        assertTrue(reader.hasMessageAvailable());
        // The request reader returns an InvalidRequest instead of throwing. It keeps the message
        // ID, the op type, the request type, the raw DN and a PROTOCOL_ERROR reason.
        final LdapMessage invalid = reader.readLdapRequestMessage();
        assertEquals(9, invalid.getMessageId());
        assertEquals(0x63, invalid.getProtocolOpType());
        final InvalidRequest invalidRequest = invalid.getProtocolOp();
        assertEquals(RequestType.SEARCH, invalidRequest.getInvalidRequestType());
        assertEquals("dc=example", invalidRequest.getRawDn());
        assertEquals(ResultCode.PROTOCOL_ERROR, invalidRequest.getReason().getResultCode());
        // The rest of the bad message has been consumed, so the unbind with ID 10 is read next.
        assertTrue(reader.hasMessageAvailable());
        assertEquals(10, reader.readLdapRequestMessage().getMessageId());
    }

    /**
     * Wraps a string as a ByteString for control, credential and extended-operation values.
     */
    private static ByteString bytes(final String value) {
        return ByteString.valueOfObject(value);
    }

    /**
     * Encodes one message with the LDAP writer for the given protocol version and returns the
     * bytes written to the ASN.1 writer.
     */
    private static byte[] write(final int ldapVersion, final LdapMessage message) {
        final Asn1Writer writer = Asn1.getWriter();
        Ldap.getWriter(writer, ldapVersion).writeLdapMessage(message);
        return writer.toByteString().toByteArray();
    }

    /**
     * Builds an LDAP reader over an ASN.1 reader with the given maximum element size and default
     * decode options.
     */
    private static LdapReader reader(final InputStream stream, final int maxElementSize) {
        return Ldap.getReader(Asn1.getReader(stream, maxElementSize), new DecodeOptions());
    }

    /**
     * Uses the request reader when the written op is a Request and the response reader otherwise,
     * since the request reader refuses responses.
     */
    private static LdapMessage read(final LdapReader reader, final LdapMessage written) throws IOException {
        return written.getProtocolOp() instanceof Request
                ? reader.readLdapRequestMessage() : reader.readLdapResponseMessage();
    }

    /** Returns the fields of the message and of its operation that travel on the wire. */
    private static List<Object> fieldsOf(final LdapMessage message) {
        final ProtocolOp op = message.getProtocolOp();
        // Every list starts with the message ID, the op type byte and the op's type, then the OID,
        // criticality and value of each control in order.
        final List<Object> fields = new ArrayList<>(List.of(message.getMessageId(), message.getProtocolOpType(),
                op.getType()));
        for (final Control control : op.getControls()) {
            // Arrays.asList is used where a value may be null (the 1.2.4 control has none, and
            // SASL fields are often absent), because List.of throws on null elements.
            fields.addAll(Arrays.asList(control.getOid(), control.isCritical(), control.getValue()));
        }
        if (op instanceof BindRequest bind) {
            // The simple password is a byte array, whose equals compares identity, so it is turned
            // into a string of its contents.
            fields.addAll(Arrays.asList(bind.getVersion(), bind.getName(), Arrays.toString(bind.getSimplePassword()),
                    bind.getSaslMechanism(), bind.getSaslCredentials()));
        } else if (op instanceof SearchRequest search) {
            // The filter is compared through its string form.
            fields.addAll(List.of(search.getName(), search.getScope(), search.getFilter().toString(),
                    search.getAttributes(), search.getSizeLimit(), search.getTimeLimit(), search.isTypesOnly()));
        } else if (op instanceof ExtendedRequest<?> extended) {
            // The cancel request ID is included only for a cancel request, and null otherwise.
            fields.addAll(Arrays.asList(extended.getOid(), extended.getValue(),
                    extended instanceof CancelExtendedRequest cancel ? cancel.getRequestId() : null));
        } else if (op instanceof AbandonRequest abandon) {
            fields.add(abandon.getRequestId());
        } else if (op instanceof Result result) {
            fields.addAll(List.of(result.getResultCode(), result.getMatchedDn(), result.getDiagnosticMessage(),
                    result.getReferralUris()));
            // Bind and extended results add their own fields after the common result fields.
            if (op instanceof BindResult bindResult) {
                fields.add(bindResult.getServerSaslCredentials());
            } else if (op instanceof ExtendedResult extendedResult) {
                fields.addAll(Arrays.asList(extendedResult.getOid(), extendedResult.getValue()));
            }
        } else if (op instanceof SearchResultEntry entry) {
            // The entry is compared through its string form.
            fields.add(entry.toString());
        } else if (op instanceof SearchResultReference reference) {
            fields.add(reference.getUris());
        }
        return fields;
    }

    /**
     * The bytes appended so far, like the socket read buffer: available() grows as bytes arrive, and reading past it
     * fails.
     */
    private static final class GrowingInputStream extends InputStream {
        /**
         * Holds every byte appended so far; position counts the bytes already consumed, so
         * bytes.length minus position is what available() reports.
         */
        private byte[] bytes = new byte[0];
        private int position;

        /**
         * Grows the array by copying, and keeps consumed bytes so that position stays valid.
         */
        void append(final byte[] more) {
            final byte[] grown = Arrays.copyOf(bytes, bytes.length + more.length);
            System.arraycopy(more, 0, grown, bytes.length, more.length);
            bytes = grown;
        }

        @Override
        public int read() {
            // Throws instead of blocking or returning -1, so a reader that reads past what has
            // arrived fails the test at once.
            checkAvailable(1);
            return bytes[position++] & 0xFF;
        }

        @Override
        public int read(final byte[] b, final int off, final int len) {
            // Either copies exactly len bytes or throws; it never returns a short count, and a len
            // of 0 copies nothing and returns 0.
            checkAvailable(len);
            System.arraycopy(bytes, position, b, off, len);
            position += len;
            return len;
        }

        @Override
        public long skip(final long n) {
            // Skips at most the available bytes and returns how many it skipped, so skipping never
            // throws.
            final int skipped = (int) Math.min(n, available());
            position += skipped;
            return skipped;
        }

        @Override
        public int available() {
            return bytes.length - position;
        }

        private void checkAvailable(final int count) {
            if (count > available()) {
                throw new IllegalStateException("Read past the available bytes");
            }
        }
    }
}
