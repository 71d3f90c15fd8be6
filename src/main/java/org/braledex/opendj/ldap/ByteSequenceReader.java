package org.braledex.opendj.ldap;

import java.util.Objects;

/**
 * Reads bytes and big-endian integers from a byte sequence, from its first byte onwards. Reading past the end throws
 * {@code IndexOutOfBoundsException} and leaves the position unchanged.
 */
public class ByteSequenceReader {
    private final ByteSequence sequence;
    private int position;

    ByteSequenceReader(final ByteSequence sequence) {
        this.sequence = sequence;
    }

    /**
     * Reads the next byte.
     *
     * @return The next byte.
     * @throws IndexOutOfBoundsException
     *             If no byte remains.
     */
    public byte readByte() {
        final byte b = sequence.byteAt(Objects.checkIndex(position, sequence.length()));
        position++;
        return b;
    }

    /**
     * Reads the next {@code length} bytes as a byte string.
     *
     * @param length
     *            The number of bytes to read.
     * @return The bytes read.
     * @throws IndexOutOfBoundsException
     *             If {@code length} is negative or more than {@code remaining()}.
     */
    public ByteString readByteString(final int length) {
        Objects.checkFromIndexSize(position, length, sequence.length());
        final byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = sequence.byteAt(position + i);
        }
        position += length;
        return ByteString.wrap(bytes);
    }

    /**
     * Reads the next four bytes as a signed integer, most significant byte first.
     *
     * @return The integer read.
     * @throws IndexOutOfBoundsException
     *             If fewer than four bytes remain.
     */
    public int readInt() {
        Objects.checkFromIndexSize(position, 4, sequence.length());
        return (readShort() << 16) | (readShort() & 0xFFFF);
    }

    /**
     * Reads the next two bytes as a signed short, most significant byte first.
     *
     * @return The short read.
     * @throws IndexOutOfBoundsException
     *             If fewer than two bytes remain.
     */
    public short readShort() {
        Objects.checkFromIndexSize(position, 2, sequence.length());
        return (short) ((readByte() << 8) | (readByte() & 0xFF));
    }

    /**
     * Returns the number of bytes that remain to be read.
     *
     * @return The number of bytes that remain to be read.
     */
    public int remaining() {
        return sequence.length() - position;
    }
}
