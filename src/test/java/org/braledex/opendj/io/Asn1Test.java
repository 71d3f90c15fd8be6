/*
 * Checks the ASN.1 writer against its readers: one sequence is written once and read back through
 * a byte array, a byte string, an offset reader and an input stream, with the same values each
 * time. Other tests cover decode failures on bad input, elementAvailable waiting for a whole
 * element, and writeName producing an X.501 name that X500Principal parses.
 */
package org.braledex.opendj.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.ByteStringReader;
import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.Dn;
import org.junit.jupiter.api.Test;

class Asn1Test {

    /**
     * Written once and shared by the tests; the order of elements here must match the order of
     * reads in the first test.
     */
    private static final ByteString ENCODED = Asn1.writeAsn1Sequence(writer -> {
        writer.writeBoolean(true);
        writer.writeInteger(-129);
        writer.writeInteger((byte) 0x81, Long.MAX_VALUE);
        writer.writeEnumerated(2);
        writer.writeNull(Asn1Tag.UNIVERSAL_NULL_TYPE);
        writer.writeOctetString("h\u00e9llo");
        try (Asn1Writer set = writer.writeSet()) {
            // Long enough for a long form length.
            set.writeOctetString((byte) 0x80, ByteString.wrap(new byte[200]));
            set.writeOctetString("left unread");
        }
        writer.writeOctetString("last");
    });

    @Test
    void valuesReadBackThroughEveryReaderInput() throws IOException {
        final byte[] bytes = ENCODED.toByteArray();
        // The encoding sits one byte in and that byte is consumed below, so this reader starts
        // mid-source.
        final byte[] prefixed = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, prefixed, 1, bytes.length);
        final ByteStringReader afterPrefix = ByteString.wrap(prefixed).asReader();
        afterPrefix.readByte();

        for (final Asn1Reader reader : List.of(Asn1.getReader(bytes), Asn1.getReader(ENCODED),
                Asn1.getReader(afterPrefix), Asn1.getReader(new ByteArrayInputStream(bytes)))) {
            try (Asn1Reader sequence = reader.readSequence()) {
                assertTrue(sequence.readBoolean());
                assertEquals(-129, sequence.readInteger());
                assertEquals((byte) 0x81, sequence.peekType());
                assertEquals(Long.MAX_VALUE, sequence.readInteger((byte) 0x81));
                assertEquals(2, sequence.readEnumerated());
                sequence.readNull();
                assertEquals("h\u00e9llo", sequence.readOctetStringAsString());
                // Only the first set element is read, so closing the set must skip the unread one
                // for last to come next.
                try (Asn1Reader set = sequence.readSet()) {
                    assertEquals(200, set.peekLength());
                    assertEquals(ByteString.wrap(new byte[200]), set.readOctetString((byte) 0x80));
                }
                assertEquals("last", sequence.readOctetStringAsString());
                assertFalse(sequence.hasNextElement());
            }
            assertFalse(reader.hasNextElement());
        }
    }

    @Test
    void truncatedOrOversizedInputFailsWithDecodeException() throws IOException {
        final byte[] bytes = ENCODED.toByteArray();
        final byte[] truncated = Arrays.copyOf(bytes, bytes.length - 1);
        assertThrows(DecodeException.class, () -> Asn1.getReader(truncated).readSequence().close());

        // The second argument of getReader bounds the length an element may declare: exactly the
        // sequence's length passes, one byte less fails.
        final int length = Asn1.getReader(bytes).peekLength();
        Asn1.getReader(bytes, length).readSequence().close();
        assertThrows(DecodeException.class, () -> Asn1.getReader(bytes, length - 1).readSequence());

        // An element longer than the sequence holding it, and an indefinite length.
        assertThrows(DecodeException.class,
                () -> Asn1.getReader(new byte[] { 0x30, 0x02, 0x04, 0x05, 0x00 }).readSequence().readOctetString());
        assertThrows(DecodeException.class, () -> Asn1.getReader(new byte[] { 0x30, (byte) 0x80 }).readSequence());
    }

    @Test
    void elementAvailableWaitsForTheWholeElementAndKeepsAPartialHeader() throws IOException {
        final byte[] bytes = ENCODED.toByteArray();
        // Bytes the stream pretends to have received so far; the loop below raises it one at a
        // time.
        final int[] received = { 0 };
        // Like a socket buffer: reading beyond what was received fails instead of blocking.
        final Asn1Reader reader = Asn1.getReader(new ByteArrayInputStream(bytes) {
            @Override
            public synchronized int read() {
                if (pos >= received[0]) {
                    throw new IllegalStateException("read beyond the received bytes");
                }
                return super.read();
            }

            @Override
            public synchronized int available() {
                return received[0] - pos;
            }
        });

        // While any byte is missing, including when only part of the header has arrived,
        // elementAvailable must stay false and must not read beyond the received count.
        for (; received[0] < bytes.length; received[0]++) {
            assertFalse(reader.elementAvailable());
        }
        assertTrue(reader.elementAvailable());
        reader.readSequence().close();
        // After the only sequence is read nothing remains, so availability drops back to false.
        assertFalse(reader.elementAvailable());
    }

    @Test
    void writeNameWritesTheX501NameRootFirst() {
        // X500Principal prints the name back in the written RDN order, showing the encoding is
        // root-first; the escaped comma and multi-valued RDN survive, type names come back
        // upper-cased.
        final ByteString name = Asn1.getWriter()
                .writeName(Dn.valueOf("CN=Doe\\, John+uid=jd,ou=People,dc=example,l=Paris,st=IDF,o=Org,c=FR,2.5.4.5=42"))
                .toByteString();
        assertEquals("CN=Doe\\, John+UID=jd,OU=People,DC=example,L=Paris,ST=IDF,O=Org,C=FR,2.5.4.5=#0c023432",
                new X500Principal(name.toByteArray()).getName());

        // The test expects writeName to refuse this DN with an IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Asn1.getWriter().writeName(Dn.valueOf("sn=Doe")));
    }
}
