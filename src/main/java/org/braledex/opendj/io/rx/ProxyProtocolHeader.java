package org.braledex.opendj.io.rx;

import static com.braledex.opendj.ldap.CoreMessages.ERR_PROXY_PROTOCOL_HEADER_MALFORMED;
import static java.nio.charset.StandardCharsets.US_ASCII;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.braledex.opendj.ldap.DecodeException;

/**
 * A PROXY protocol header, which a proxy sends first on a connection to pass on the addresses of
 * the client connection it forwards and whether that client used TLS. Both the text form of
 * version 1 and the binary form of version 2 are decoded; headers are encoded in the text form.
 */
public final class ProxyProtocolHeader {
    /** The 12 bytes that start a version 2 header. */
    private static final byte[] V2_SIGNATURE =
            { 0x0D, 0x0A, 0x0D, 0x0A, 0x00, 0x0D, 0x0A, 0x51, 0x55, 0x49, 0x54, 0x0A };
    /** The bytes that start a version 1 header. */
    private static final byte[] V1_PREFIX = "PROXY ".getBytes(US_ASCII);
    /** The longest version 1 header, CRLF included. */
    private static final int V1_MAX_LENGTH = 107;
    /** Version 2 and the LOCAL command: the proxy's own connection, carrying no addresses. */
    private static final int V2_LOCAL = 0x20;
    /** Version 2 and the PROXY command: a forwarded connection. */
    private static final int V2_PROXY = 0x21;
    private static final int V2_FAMILY_INET = 0x1;
    private static final int V2_FAMILY_INET6 = 0x2;
    private static final int V2_FAMILY_UNIX = 0x3;
    /** The length of two UNIX socket paths, which are skipped. */
    private static final int V2_UNIX_ADDRESSES_LENGTH = 216;
    private static final int V2_TYPE_SSL = 0x20;
    private static final int V2_SUBTYPE_SSL_CIPHER = 0x23;
    /** The bit of the SSL TLV's client field telling that the client connected over TLS. */
    private static final int V2_CLIENT_SSL = 0x01;
    /** The client field and the 4-byte verify field that precede the SSL sub-TLVs. */
    private static final int V2_SSL_FIXED_LENGTH = 5;

    private final InetSocketAddress sourceAddress;
    private final InetSocketAddress destinationAddress;
    private final boolean ssl;
    private final String sslCipher;

    private ProxyProtocolHeader(final InetSocketAddress sourceAddress, final InetSocketAddress destinationAddress,
            final boolean ssl, final String sslCipher) {
        this.sourceAddress = sourceAddress;
        this.destinationAddress = destinationAddress;
        this.ssl = ssl;
        this.sslCipher = sslCipher;
    }

    /**
     * Returns a header telling that a client connected from the source address to the destination
     * address, for example to send with the client option {@code PROXY_PROTOCOL_HEADER_CLIENT}.
     * Both addresses must be resolved and of the same IP version.
     *
     * @param sourceAddress
     *            The address of the client.
     * @param destinationAddress
     *            The address the client connected to.
     * @return The header.
     */
    public static ProxyProtocolHeader valueOf(final InetSocketAddress sourceAddress,
            final InetSocketAddress destinationAddress) {
        return new ProxyProtocolHeader(sourceAddress, destinationAddress, false, null);
    }

    /**
     * Decodes the header at the position of the buffer, which must hold the whole header, and
     * leaves the position after it, at the payload.
     */
    static ProxyProtocolHeader decodeProxyProtocolHeader(final ByteBuffer buffer) throws DecodeException {
        if (startsWith(buffer, V2_SIGNATURE)) {
            return decodeV2(buffer);
        } else if (startsWith(buffer, V1_PREFIX)) {
            return decodeV1(buffer);
        }
        throw malformed();
    }

    private static boolean startsWith(final ByteBuffer buffer, final byte[] prefix) {
        return buffer.remaining() >= prefix.length
                && buffer.slice(buffer.position(), prefix.length).equals(ByteBuffer.wrap(prefix));
    }

    private static ProxyProtocolHeader decodeV1(final ByteBuffer buffer) throws DecodeException {
        // For example "PROXY TCP4 192.0.2.1 198.51.100.2 56324 389\r\n" or "PROXY UNKNOWN\r\n".
        final int start = buffer.position();
        final int limit = Math.min(buffer.limit(), start + V1_MAX_LENGTH);
        for (int i = start + 1; i < limit; i++) {
            if (buffer.get(i - 1) == '\r' && buffer.get(i) == '\n') {
                final byte[] line = new byte[i - 1 - start];
                buffer.get(line).position(i + 1);
                return decodeV1Fields(new String(line, US_ASCII).split(" ", -1));
            }
        }
        throw malformed();
    }

    private static ProxyProtocolHeader decodeV1Fields(final String[] fields) throws DecodeException {
        // Whatever follows UNKNOWN is ignored, and the connection's own addresses are used.
        if (fields[1].equals("UNKNOWN")) {
            return new ProxyProtocolHeader(null, null, false, null);
        }
        if (fields.length != 6 || !(fields[1].equals("TCP4") || fields[1].equals("TCP6"))) {
            throw malformed();
        }
        return new ProxyProtocolHeader(toSocketAddress(fields[2], fields[4]), toSocketAddress(fields[3], fields[5]),
                false, null);
    }

    private static InetSocketAddress toSocketAddress(final String ipAddress, final String port)
            throws DecodeException {
        try {
            if (port.matches("\\d{1,5}")) {
                return new InetSocketAddress(InetAddress.getByName(ipAddress), Integer.parseInt(port));
            }
        } catch (final UnknownHostException | IllegalArgumentException e) {
            // Reported below.
        }
        throw malformed();
    }

    private static ProxyProtocolHeader decodeV2(final ByteBuffer buffer) throws DecodeException {
        // The signature, the version and command byte, the family and transport byte, and the
        // length of the rest: the addresses followed by TLVs.
        try {
            buffer.position(buffer.position() + V2_SIGNATURE.length);
            final int versionAndCommand = buffer.get() & 0xff;
            final int family = (buffer.get() & 0xff) >> 4;
            final int length = buffer.getShort() & 0xffff;
            final ByteBuffer body = buffer.slice(buffer.position(), length);
            buffer.position(buffer.position() + length);
            if (versionAndCommand == V2_LOCAL) {
                return new ProxyProtocolHeader(null, null, false, null);
            } else if (versionAndCommand != V2_PROXY) {
                throw malformed();
            }

            InetSocketAddress sourceAddress = null;
            InetSocketAddress destinationAddress = null;
            if (family == V2_FAMILY_INET || family == V2_FAMILY_INET6) {
                final byte[] sourceIp = new byte[family == V2_FAMILY_INET ? 4 : 16];
                final byte[] destinationIp = new byte[sourceIp.length];
                body.get(sourceIp).get(destinationIp);
                sourceAddress = new InetSocketAddress(InetAddress.getByAddress(sourceIp), body.getShort() & 0xffff);
                destinationAddress =
                        new InetSocketAddress(InetAddress.getByAddress(destinationIp), body.getShort() & 0xffff);
            } else if (family == V2_FAMILY_UNIX) {
                body.position(V2_UNIX_ADDRESSES_LENGTH);
            }

            final ByteBuffer sslTlv = findTlv(body, V2_TYPE_SSL);
            if (sslTlv == null || (sslTlv.get() & V2_CLIENT_SSL) == 0) {
                return new ProxyProtocolHeader(sourceAddress, destinationAddress, false, null);
            }
            final ByteBuffer cipherTlv = findTlv(sslTlv.position(V2_SSL_FIXED_LENGTH), V2_SUBTYPE_SSL_CIPHER);
            return new ProxyProtocolHeader(sourceAddress, destinationAddress, true,
                    cipherTlv != null ? US_ASCII.decode(cipherTlv).toString() : null);
        } catch (final BufferUnderflowException | IndexOutOfBoundsException | IllegalArgumentException
                | UnknownHostException e) {
            // A length pointing past the end of the header or of the buffer.
            throw malformed();
        }
    }

    /** Returns the value of the first TLV of the provided type, or {@code null} if there is none. */
    private static ByteBuffer findTlv(final ByteBuffer tlvs, final int type) {
        while (tlvs.hasRemaining()) {
            final int tlvType = tlvs.get() & 0xff;
            final int length = tlvs.getShort() & 0xffff;
            final ByteBuffer value = tlvs.slice(tlvs.position(), length);
            if (tlvType == type) {
                return value;
            }
            tlvs.position(tlvs.position() + length);
        }
        return null;
    }

    private static DecodeException malformed() {
        return DecodeException.fatalError(ERR_PROXY_PROTOCOL_HEADER_MALFORMED.get());
    }

    /**
     * Returns this header in the text form of version 1, ready to be written before anything else
     * on a connection.
     *
     * @return A new buffer holding this header.
     */
    public ByteBuffer encode() {
        final String protocol = sourceAddress.getAddress() instanceof Inet6Address ? "TCP6" : "TCP4";
        final String header = "PROXY " + protocol
                + " " + sourceAddress.getAddress().getHostAddress()
                + " " + destinationAddress.getAddress().getHostAddress()
                + " " + sourceAddress.getPort()
                + " " + destinationAddress.getPort() + "\r\n";
        return ByteBuffer.wrap(header.getBytes(US_ASCII));
    }

    /**
     * Returns the address of the client that connected to the proxy.
     *
     * @return The address of the client, or {@code null} if the header does not give it.
     */
    public InetSocketAddress getSourceAddress() {
        return sourceAddress;
    }

    /**
     * Returns the address the client connected to.
     *
     * @return The address the client connected to, or {@code null} if the header does not give it.
     */
    public InetSocketAddress getDestinationAddress() {
        return destinationAddress;
    }

    /**
     * Returns {@code true} if the client connected to the proxy over TLS.
     *
     * @return {@code true} if the client connected to the proxy over TLS.
     */
    public boolean isSsl() {
        return ssl;
    }

    /**
     * Returns the name of the cipher the client connected to the proxy with.
     *
     * @return The cipher name, or {@code null} if the header does not give it.
     */
    public String getSslCipher() {
        return sslCipher;
    }
}
