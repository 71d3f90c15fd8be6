package org.braledex.opendj.ldap;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * An immutable sequence of bytes.
 */
public final class ByteString implements ByteSequence {
    private final byte[] buffer;

    private ByteString(final byte[] buffer) {
        this.buffer = buffer;
    }

    /**
     * Returns a byte string which wraps the provided byte array. The array is not copied, so it must not be changed
     * afterwards.
     *
     * @param bytes
     *            The byte array to wrap.
     * @return The byte string backed by {@code bytes}.
     */
    public static ByteString wrap(final byte[] bytes) {
        return new ByteString(bytes);
    }

    /**
     * Returns the byte string of the provided object: a byte sequence or byte array as is (copied), and any
     * other object as the UTF-8 bytes of its string form.
     *
     * @param object
     *            The object to convert.
     * @return The byte string of {@code object}.
     */
    public static ByteString valueOfObject(final Object object) {
        if (object instanceof ByteString) {
            return (ByteString) object;
        } else if (object instanceof ByteSequence) {
            return new ByteString(((ByteSequence) object).toByteArray());
        } else if (object instanceof byte[]) {
            return new ByteString(((byte[]) object).clone());
        }
        return new ByteString(object.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the byte string which the provided base64 string encodes (RFC 4648, standard alphabet, padded).
     *
     * @param base64
     *            The base64 string to decode.
     * @return The decoded byte string.
     * @throws IllegalArgumentException
     *             If {@code base64} is not valid base64.
     */
    public static ByteString valueOfBase64(final String base64) {
        return new ByteString(Base64.getDecoder().decode(base64));
    }

    /**
     * Returns a reader of this byte string, positioned at its first byte.
     *
     * @return A reader of this byte string.
     */
    public ByteStringReader asReader() {
        return new ByteStringReader(this);
    }

    @Override
    public int length() {
        return buffer.length;
    }

    @Override
    public byte byteAt(final int index) {
        return buffer[index];
    }

    @Override
    public byte[] toByteArray() {
        return buffer.clone();
    }

    @Override
    public String toBase64String() {
        return Base64.getEncoder().encodeToString(buffer);
    }

    /**
     * Returns the contents of this byte string decoded as US-ASCII.
     *
     * @return The contents of this byte string decoded as US-ASCII.
     */
    public String toAsciiString() {
        return new String(buffer, StandardCharsets.US_ASCII);
    }

    /**
     * Returns the contents of this byte string decoded as UTF-8.
     *
     * @return The contents of this byte string decoded as UTF-8.
     */
    @Override
    public String toString() {
        return new String(buffer, StandardCharsets.UTF_8);
    }

    @Override
    public boolean equals(final Object obj) {
        return this == obj || obj instanceof ByteString && Arrays.equals(buffer, ((ByteString) obj).buffer);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(buffer);
    }
}
