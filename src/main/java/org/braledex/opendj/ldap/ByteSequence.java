package org.braledex.opendj.ldap;

/**
 * A read-only sequence of bytes.
 */
public interface ByteSequence {

    /**
     * Returns the number of bytes in this byte sequence.
     *
     * @return The number of bytes in this byte sequence.
     */
    int length();

    /**
     * Returns the byte at the specified index.
     *
     * @param index
     *            The index of the byte to be returned.
     * @return The byte at the specified index.
     * @throws IndexOutOfBoundsException
     *             If the index is negative or not less than {@code length()}.
     */
    byte byteAt(int index);

    /**
     * Returns a copy of the contents of this byte sequence.
     *
     * @return A newly allocated byte array holding the contents of this byte sequence.
     */
    byte[] toByteArray();

    /**
     * Returns the contents of this byte sequence encoded in base64 (RFC 4648, standard alphabet, padded, without line
     * breaks).
     *
     * @return The base64 form of this byte sequence.
     */
    String toBase64String();
}
