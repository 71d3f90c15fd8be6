package org.braledex.opendj.io;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.braledex.opendj.ldap.ByteSequence;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Rdn;

/**
 * Writes DER encoded ASN.1 elements into a growing buffer. Each method writes one complete element, except
 * {@link #writeSequence()} and its variants, which return a writer of the content of a new constructed element: the
 * returned writer must be closed, which writes the element's length, before this writer is used again.
 * <p>
 * Writers created by the same {@link Asn1} factory call share one buffer, which {@link #toByteString()} and
 * {@link #asByteBuffer()} return.
 */
public final class Asn1Writer implements AutoCloseable {
    /** The OIDs of the attribute types that {@link #writeName(Dn)} knows by name. */
    private static final Map<String, String> ATTRIBUTE_TYPE_OIDS = Map.of(
            "cn", "2.5.4.3",
            "o", "2.5.4.10",
            "ou", "2.5.4.11",
            "dc", "0.9.2342.19200300.100.1.25",
            "c", "2.5.4.6",
            "l", "2.5.4.7",
            "st", "2.5.4.8",
            "uid", "0.9.2342.19200300.100.1.1");
    private static final String COUNTRY_NAME_OID = "2.5.4.6";
    private static final String DOMAIN_COMPONENT_OID = "0.9.2342.19200300.100.1.25";
    private static final byte IA5_STRING_TYPE = 0x16;
    private static final Pattern NUMERIC_OID = Pattern.compile("[0-9]+(\\.[0-9]+)+");
    private static final DateTimeFormatter UTC_TIME =
            DateTimeFormatter.ofPattern("yyMMddHHmmss'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter GENERALIZED_TIME =
            DateTimeFormatter.ofPattern("yyyyMMddHHmmss'Z'").withZone(ZoneOffset.UTC);

    /** The writer which owns the buffer: this writer, or the one this writer was created from. */
    private final Asn1Writer root;
    /** The offset of this writer's content in the buffer, or -1 for the root writer. */
    private final int contentStart;
    private boolean isClosed;

    /** The buffer, used only in the root writer. */
    private byte[] bytes;
    private int length;

    Asn1Writer(final int initialCapacity) {
        this.root = this;
        this.contentStart = -1;
        this.bytes = new byte[initialCapacity];
    }

    private Asn1Writer(final Asn1Writer root, final int contentStart) {
        this.root = root;
        this.contentStart = contentStart;
    }

    /**
     * Writes a boolean.
     *
     * @param value
     *            The boolean value.
     * @return This writer.
     */
    public Asn1Writer writeBoolean(final boolean value) {
        return writeBoolean(Asn1Tag.UNIVERSAL_BOOLEAN_TYPE, value);
    }

    /**
     * Writes a boolean with the provided type.
     *
     * @param type
     *            The type of the element.
     * @param value
     *            The boolean value.
     * @return This writer.
     */
    public Asn1Writer writeBoolean(final byte type, final boolean value) {
        return writeElement(type, new byte[] { value ? (byte) 0xFF : 0 });
    }

    /**
     * Writes an integer.
     *
     * @param value
     *            The integer value.
     * @return This writer.
     */
    public Asn1Writer writeInteger(final long value) {
        return writeInteger(Asn1Tag.UNIVERSAL_INTEGER_TYPE, value);
    }

    /**
     * Writes an integer with the provided type.
     *
     * @param type
     *            The type of the element.
     * @param value
     *            The integer value.
     * @return This writer.
     */
    public Asn1Writer writeInteger(final byte type, final long value) {
        return writeElement(type, BigInteger.valueOf(value).toByteArray());
    }

    /**
     * Writes an integer.
     *
     * @param value
     *            The integer value.
     * @return This writer.
     */
    public Asn1Writer writeInteger(final BigInteger value) {
        return writeElement(Asn1Tag.UNIVERSAL_INTEGER_TYPE, value.toByteArray());
    }

    /**
     * Writes an enumerated value.
     *
     * @param value
     *            The enumerated value.
     * @return This writer.
     */
    public Asn1Writer writeEnumerated(final int value) {
        return writeElement(Asn1Tag.UNIVERSAL_ENUMERATED_TYPE, BigInteger.valueOf(value).toByteArray());
    }

    /**
     * Writes a null with the provided type.
     *
     * @param type
     *            The type of the element.
     * @return This writer.
     */
    public Asn1Writer writeNull(final byte type) {
        return writeElement(type, new byte[0]);
    }

    /**
     * Writes an octet string holding the UTF-8 encoding of the provided text.
     *
     * @param value
     *            The text.
     * @return This writer.
     */
    public Asn1Writer writeOctetString(final String value) {
        return writeOctetString(Asn1Tag.UNIVERSAL_OCTET_STRING_TYPE, value);
    }

    /**
     * Writes an octet string with the provided type, holding the UTF-8 encoding of the provided text.
     *
     * @param type
     *            The type of the element.
     * @param value
     *            The text.
     * @return This writer.
     */
    public Asn1Writer writeOctetString(final byte type, final String value) {
        return writeElement(type, value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Writes an octet string.
     *
     * @param value
     *            The content of the octet string.
     * @return This writer.
     */
    public Asn1Writer writeOctetString(final ByteSequence value) {
        return writeOctetString(Asn1Tag.UNIVERSAL_OCTET_STRING_TYPE, value);
    }

    /**
     * Writes an octet string with the provided type.
     *
     * @param type
     *            The type of the element.
     * @param value
     *            The content of the octet string.
     * @return This writer.
     */
    public Asn1Writer writeOctetString(final byte type, final ByteSequence value) {
        return writeElement(type, value.toByteArray());
    }

    /**
     * Writes an octet string with the provided type.
     *
     * @param type
     *            The type of the element.
     * @param value
     *            The content of the octet string.
     * @return This writer.
     */
    public Asn1Writer writeOctetString(final byte type, final byte[] value) {
        return writeElement(type, value);
    }

    /**
     * Writes a bit string whose bit {@code i} is bit {@code i} of the provided set: bit 0 is the most significant bit
     * of the first byte. Trailing zero bits are not written.
     *
     * @param bits
     *            The bits to write.
     * @return This writer.
     */
    public Asn1Writer writeBitString(final BitSet bits) {
        final int byteCount = (bits.length() + 7) / 8;
        final byte[] content = new byte[1 + byteCount];
        // The first content byte is the number of unused bits in the last byte.
        content[0] = (byte) (byteCount * 8 - bits.length());
        for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1)) {
            content[1 + i / 8] |= 0x80 >>> (i % 8);
        }
        return writeElement(Asn1Tag.UNIVERSAL_BIT_STRING_TYPE, content);
    }

    /**
     * Writes a bit string holding all the bits of the provided bytes.
     *
     * @param value
     *            The bytes of the bit string.
     * @return This writer.
     */
    public Asn1Writer writeBitString(final ByteSequence value) {
        final byte[] content = new byte[1 + value.length()];
        System.arraycopy(value.toByteArray(), 0, content, 1, value.length());
        return writeElement(Asn1Tag.UNIVERSAL_BIT_STRING_TYPE, content);
    }

    /**
     * Writes an object identifier.
     *
     * @param oid
     *            The object identifier in dotted form, for example {@code 2.5.4.3}.
     * @return This writer.
     * @throws NumberFormatException
     *             If {@code oid} is not in dotted form.
     */
    public Asn1Writer writeObjectIdentifier(final String oid) {
        final String[] arcs = oid.split("\\.");
        final ByteBuffer content = ByteBuffer.allocate(arcs.length * 10);
        // The first two arcs share the first subidentifier.
        putSubidentifier(content, Long.parseLong(arcs[0]) * 40 + Long.parseLong(arcs[1]));
        for (int i = 2; i < arcs.length; i++) {
            putSubidentifier(content, Long.parseLong(arcs[i]));
        }
        return writeElement(Asn1Tag.UNIVERSAL_OBJECT_IDENTIFIER, Arrays.copyOf(content.array(), content.position()));
    }

    /**
     * Writes a UTC time, {@code YYMMDDHHMMSSZ}. Fractions of a second are dropped.
     *
     * @param instant
     *            The instant to write.
     * @return This writer.
     */
    public Asn1Writer writeUtcTime(final Instant instant) {
        return writeElement(Asn1Tag.UNIVERSAL_UTC_TIME_TYPE,
                            UTC_TIME.format(instant).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Writes a generalized time, {@code YYYYMMDDHHMMSSZ}. Fractions of a second are dropped.
     *
     * @param instant
     *            The instant to write.
     * @return This writer.
     */
    public Asn1Writer writeGeneralizedTime(final Instant instant) {
        return writeElement(Asn1Tag.UNIVERSAL_GENERALIZED_TIME_TYPE,
                            GENERALIZED_TIME.format(instant).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Writes the provided DN as an X.501 Name: a sequence of RDNs, root RDN first, each a set of sequences of an
     * attribute type OID and a string. The attribute types cn, o, ou, dc, c, l, st and uid are known by name; other
     * attribute types must be numeric OIDs.
     *
     * @param dn
     *            The DN to write.
     * @return This writer.
     * @throws IllegalArgumentException
     *             If the DN holds an attribute type which is neither a known name nor a numeric OID.
     */
    public Asn1Writer writeName(final Dn dn) {
        final List<Rdn> rdns = new ArrayList<>(dn.size());
        dn.forEach(rdns::add);
        try (Asn1Writer name = writeSequence()) {
            for (int i = rdns.size() - 1; i >= 0; i--) {
                final Rdn rdn = rdns.get(i);
                try (Asn1Writer set = name.writeSet()) {
                    for (int j = 0; j < rdn.size(); j++) {
                        final String type = rdn.getAttributeType(j);
                        final String oid = ATTRIBUTE_TYPE_OIDS.get(type.toLowerCase(Locale.ROOT));
                        if (oid == null && !NUMERIC_OID.matcher(type).matches()) {
                            throw new IllegalArgumentException("Unsupported attribute type '" + type + "' in " + dn);
                        }
                        try (Asn1Writer attributeTypeAndValue = set.writeSequence()) {
                            writeAttributeTypeAndValue(attributeTypeAndValue, oid != null ? oid : type,
                                                       rdn.getAttributeValue(j));
                        }
                    }
                }
            }
        }
        return this;
    }

    private static void writeAttributeTypeAndValue(final Asn1Writer writer, final String oid, final String value) {
        // RFC 5280 wants a country name as a printable string and a domain component as an IA5 string.
        final byte stringType = switch (oid) {
        case COUNTRY_NAME_OID -> Asn1Tag.UNIVERSAL_PRINTABLE_STRING_TYPE;
        case DOMAIN_COMPONENT_OID -> IA5_STRING_TYPE;
        default -> Asn1Tag.UNIVERSAL_UTF8_STRING_TYPE;
        };
        writer.writeObjectIdentifier(oid);
        writer.writeOctetString(stringType, value);
    }

    /**
     * Writes an already encoded element as is.
     *
     * @param element
     *            The encoded element.
     * @return This writer.
     */
    public Asn1Writer writeAsn1Element(final ByteSequence element) {
        return writeAsn1Element(element.toByteArray());
    }

    /**
     * Writes an already encoded element as is.
     *
     * @param element
     *            The encoded element.
     * @return This writer.
     */
    public Asn1Writer writeAsn1Element(final byte[] element) {
        root.append(element, element.length);
        return this;
    }

    /**
     * Starts a sequence and returns the writer of its content, which must be closed to end the sequence.
     *
     * @return The writer of the content of the sequence.
     */
    public Asn1Writer writeSequence() {
        return writeSequence(Asn1Tag.UNIVERSAL_SEQUENCE_TYPE);
    }

    /**
     * Starts a constructed element with the provided type and returns the writer of its content, which must be closed
     * to end the element.
     *
     * @param type
     *            The type of the element.
     * @return The writer of the content of the element.
     */
    public Asn1Writer writeSequence(final byte type) {
        // The length byte is a placeholder, which close() sets and widens if needed.
        root.append(new byte[] { type, 0 }, 2);
        return new Asn1Writer(root, root.length);
    }

    /**
     * Starts a set and returns the writer of its content, which must be closed to end the set.
     *
     * @return The writer of the content of the set.
     */
    public Asn1Writer writeSet() {
        return writeSequence(Asn1Tag.UNIVERSAL_SET_TYPE);
    }

    /**
     * Starts an explicitly tagged element with the provided constructed type and returns the writer of its content,
     * which must be closed to end the element.
     *
     * @param type
     *            The type of the element, for example {@code Asn1Tag.contextSpecific().constructed().number(0)}.
     * @return The writer of the content of the element.
     */
    public Asn1Writer writeExplicitTag(final byte type) {
        return writeSequence(type);
    }

    /**
     * Returns a copy of the bytes written so far into the buffer.
     *
     * @return A copy of the bytes written so far.
     */
    public ByteString toByteString() {
        return ByteString.wrap(Arrays.copyOf(root.bytes, root.length));
    }

    /**
     * Returns a byte buffer holding the bytes written so far, ready to be read. It shares this writer's buffer and
     * stays valid until this writer is written to or cleared.
     *
     * @return A byte buffer holding the bytes written so far.
     */
    public ByteBuffer asByteBuffer() {
        return ByteBuffer.wrap(root.bytes, 0, root.length);
    }

    /**
     * Discards the bytes written so far. If the buffer has grown larger than {@code maxBufferSize}, it is replaced by
     * one of {@code newCapacity} bytes.
     *
     * @param maxBufferSize
     *            The largest buffer size that is kept.
     * @param newCapacity
     *            The capacity of the replacing buffer.
     */
    public void clearAndTruncate(final int maxBufferSize, final int newCapacity) {
        root.length = 0;
        if (root.bytes.length > maxBufferSize) {
            root.bytes = new byte[newCapacity];
        }
    }

    /**
     * Ends the constructed element whose content this writer wrote, by writing its length. Closing the root writer,
     * or closing a writer twice, does nothing.
     */
    @Override
    public void close() {
        if (root == this || isClosed) {
            return;
        }
        isClosed = true;
        final int contentLength = root.length - contentStart;
        if (contentLength < 0x80) {
            root.bytes[contentStart - 1] = (byte) contentLength;
            return;
        }
        // Long form: 0x80 plus the number of length bytes, then the length, most significant byte first.
        final int lengthBytes = 4 - Integer.numberOfLeadingZeros(contentLength) / 8;
        root.append(new byte[lengthBytes], lengthBytes);
        System.arraycopy(root.bytes, contentStart, root.bytes, contentStart + lengthBytes, contentLength);
        root.bytes[contentStart - 1] = (byte) (0x80 | lengthBytes);
        for (int i = 0; i < lengthBytes; i++) {
            root.bytes[contentStart + i] = (byte) (contentLength >>> (8 * (lengthBytes - 1 - i)));
        }
    }

    private Asn1Writer writeElement(final byte type, final byte[] content) {
        // close() writes the length, in the same way as for constructed elements.
        try (Asn1Writer element = writeSequence(type)) {
            root.append(content, content.length);
        }
        return this;
    }

    private void append(final byte[] source, final int count) {
        if (bytes.length - length < count) {
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, length + count));
        }
        System.arraycopy(source, 0, bytes, length, count);
        length += count;
    }

    private static void putSubidentifier(final ByteBuffer content, final long value) {
        // Base 128, most significant group first, with 0x80 set on every byte but the last.
        for (int shift = (63 - Long.numberOfLeadingZeros(value | 1)) / 7 * 7; shift > 0; shift -= 7) {
            content.put((byte) (0x80 | (value >>> shift) & 0x7F));
        }
        content.put((byte) (value & 0x7F));
    }
}
