package org.braledex.opendj.ldap;

import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;

/**
 * A mutable sequence of bytes, to which bytes and big-endian integers can be appended.
 */
public final class ByteStringBuilder implements ByteSequence {
    private byte[] buffer = new byte[32];
    private int length;

    /**
     * Creates a new empty byte string builder.
     */
    public ByteStringBuilder() {
    }

    /**
     * Appends the low eight bits of the provided value.
     *
     * @param b
     *            The byte to append.
     * @return This byte string builder.
     */
    public ByteStringBuilder appendByte(final int b) {
        ensureFree(1);
        buffer[length++] = (byte) b;
        return this;
    }

    /**
     * Appends the provided bytes.
     *
     * @param bytes
     *            The bytes to append.
     * @return This byte string builder.
     */
    public ByteStringBuilder appendBytes(final byte[] bytes) {
        ensureFree(bytes.length);
        System.arraycopy(bytes, 0, buffer, length, bytes.length);
        length += bytes.length;
        return this;
    }

    /**
     * Appends the provided integer as four bytes, most significant byte first.
     *
     * @param i
     *            The integer to append.
     * @return This byte string builder.
     */
    public ByteStringBuilder appendInt(final int i) {
        return appendShort(i >> 16).appendShort(i);
    }

    /**
     * Appends the low sixteen bits of the provided value as two bytes, most significant byte first.
     *
     * @param s
     *            The short to append.
     * @return This byte string builder.
     */
    public ByteStringBuilder appendShort(final int s) {
        return appendByte(s >> 8).appendByte(s);
    }

    /**
     * Returns a byte string holding a copy of the bytes appended so far.
     *
     * @return A byte string holding a copy of the bytes appended so far.
     */
    public ByteString toByteString() {
        return ByteString.wrap(toByteArray());
    }

    @Override
    public int length() {
        return length;
    }

    @Override
    public byte byteAt(final int index) {
        return buffer[Objects.checkIndex(index, length)];
    }

    @Override
    public byte[] toByteArray() {
        return Arrays.copyOf(buffer, length);
    }

    @Override
    public String toBase64String() {
        return Base64.getEncoder().encodeToString(toByteArray());
    }

    private void ensureFree(final int size) {
        if (buffer.length - length < size) {
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, length + size));
        }
    }
}
