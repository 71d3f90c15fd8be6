/*
 * Checks decoding of PROXY protocol headers that come ahead of the payload on a connection. Text
 * version 1 headers and binary version 2 headers must both yield the source and destination
 * addresses, and version 2 also yields the SSL flag and cipher. After decoding, the buffer must
 * sit at the first payload byte. The tests also check that an encoded header decodes back and that
 * malformed or truncated headers raise DecodeException.
 */
package org.braledex.opendj.io.rx;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.braledex.opendj.ldap.DecodeException;
import org.junit.jupiter.api.Test;

class ProxyProtocolHeaderTest {
    /**
     * The signature bytes that begin each version 2 header built in these tests.
     */
    private static final byte[] V2_SIGNATURE =
            { 0x0D, 0x0A, 0x0D, 0x0A, 0x00, 0x0D, 0x0A, 0x51, 0x55, 0x49, 0x54, 0x0A };

    @Test
    void v1HeaderGivesAddressesAndLeavesThePayload() throws Exception {
        final ByteBuffer packet = ascii("PROXY TCP4 192.0.2.1 198.51.100.2 56324 389\r\npayload");

        final ProxyProtocolHeader header = ProxyProtocolHeader.decodeProxyProtocolHeader(packet);

        assertEquals(new InetSocketAddress("192.0.2.1", 56324), header.getSourceAddress());
        assertEquals(new InetSocketAddress("198.51.100.2", 389), header.getDestinationAddress());
        assertFalse(header.isSsl());
        // Decoding consumes the header line through its CRLF and leaves the buffer positioned at
        // the payload.
        assertEquals("payload", US_ASCII.decode(packet).toString());
    }

    @Test
    void v2HeaderGivesAddressesSslAndCipherAndLeavesThePayload() throws Exception {
        final byte[] cipher = "ECDHE-RSA-AES128-GCM-SHA256".getBytes(US_ASCII);
        // The length of the SSL TLV value is 5 bytes for a one-byte field and a four-byte zero, 6
        // for the version sub-TLV (3 header bytes plus "1.3"), and 3 header bytes for the cipher
        // sub-TLV, plus the 27-byte cipher: 41 in all.
        final int sslLength = 5 + 6 + 3 + cipher.length;
        final ByteBuffer packet = ByteBuffer.allocate(256);
        // Version 2, PROXY command, TCP over IPv4, then the length of addresses and TLVs.
        packet.put(V2_SIGNATURE).put((byte) 0x21).put((byte) 0x11).putShort((short) (12 + 6 + 3 + sslLength));
        // The 16-bit length above counts 12 address bytes, the 6-byte ALPN TLV, the 3-byte SSL TLV
        // header and its 41-byte value, 62 in all. The source address is written first, then the
        // destination address.
        packet.put(new byte[] { (byte) 192, 0, 2, 1 }).put(new byte[] { (byte) 198, 51, 100, 2 });
        // Ports go out through putShort as two raw bytes. 56324 casts to the short -9212, and its
        // bytes still read back as 56324 unsigned.
        packet.putShort((short) 56324).putShort((short) 636);
        // An ALPN TLV comes first and must be skipped; in the SSL TLV a version sub-TLV precedes the
        // cipher.
        packet.put((byte) 0x01).putShort((short) 3).put("foo".getBytes(US_ASCII));
        packet.put((byte) 0x20).putShort((short) sslLength).put((byte) 0x01).putInt(0);
        packet.put((byte) 0x21).putShort((short) 3).put("1.3".getBytes(US_ASCII));
        packet.put((byte) 0x23).putShort((short) cipher.length).put(cipher);
        // flip sets the limit at the end of the payload and the position at 0, ready for decoding.
        packet.put("payload".getBytes(US_ASCII)).flip();

        final ProxyProtocolHeader header = ProxyProtocolHeader.decodeProxyProtocolHeader(packet);

        assertEquals(new InetSocketAddress("192.0.2.1", 56324), header.getSourceAddress());
        assertEquals(new InetSocketAddress("198.51.100.2", 636), header.getDestinationAddress());
        assertTrue(header.isSsl());
        assertEquals("ECDHE-RSA-AES128-GCM-SHA256", header.getSslCipher());
        assertEquals("payload", US_ASCII.decode(packet).toString());
    }

    @Test
    void encodedHeaderDecodesBack() throws Exception {
        // IPv6 addresses, so the round trip covers the address family that the other tests leave
        // out.
        final InetSocketAddress source = new InetSocketAddress("2001:db8::1", 40000);
        final InetSocketAddress destination = new InetSocketAddress("2001:db8::2", 389);

        // The output of encode goes straight to the decoder, so it must be a buffer positioned at
        // the start of the header.
        final ProxyProtocolHeader decoded = ProxyProtocolHeader.decodeProxyProtocolHeader(
                ProxyProtocolHeader.valueOf(source, destination).encode());

        assertEquals(source, decoded.getSourceAddress());
        assertEquals(destination, decoded.getDestinationAddress());
    }

    @Test
    void malformedHeadersAreRefused() {
        // Each string lacks something a version 1 header needs: the PROXY prefix, the closing
        // CRLF, a port no greater than 65535, or the second port.
        for (final String header : new String[] { "GET / HTTP/1.1\r\n", "PROXY TCP4 192.0.2.1 198.51.100.2 1 2",
            "PROXY TCP4 192.0.2.1 198.51.100.2 70000 2\r\n",
            "PROXY TCP4 192.0.2.1 198.51.100.2 1\r\n" }) {
            assertThrows(DecodeException.class, () -> ProxyProtocolHeader.decodeProxyProtocolHeader(ascii(header)),
                    header);
        }
        // A version 2 header whose length runs past the received bytes.
        final ByteBuffer truncated = ByteBuffer.allocate(20);
        // The header announces 12 bytes of addresses, but flip sets the limit right after the 16
        // header bytes, so none of those address bytes are present.
        truncated.put(V2_SIGNATURE).put((byte) 0x21).put((byte) 0x11).putShort((short) 12).flip();
        assertThrows(DecodeException.class, () -> ProxyProtocolHeader.decodeProxyProtocolHeader(truncated));
    }

    private static ByteBuffer ascii(final String s) {
        return ByteBuffer.wrap(s.getBytes(US_ASCII));
    }
}
