package org.braledex.opendj.io;

import static com.braledex.opendj.ldap.CoreMessages.ERR_ASN1_ELEMENT_TOO_LONG;
import static com.braledex.opendj.ldap.CoreMessages.ERR_ASN1_INVALID_CONTENT_LENGTH;
import static com.braledex.opendj.ldap.CoreMessages.ERR_ASN1_INVALID_LENGTH;
import static com.braledex.opendj.ldap.CoreMessages.ERR_ASN1_TRUNCATED_ELEMENT;
import static com.braledex.opendj.ldap.CoreMessages.ERR_ASN1_UNEXPECTED_TYPE;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.DecodeException;

/**
 * Reads BER encoded ASN.1 elements from an input stream. Only single-byte types and definite lengths of at most four
 * bytes are supported.
 * <p>
 * The read methods without a type parameter accept an element of any type, so they also read implicitly tagged
 * elements; those with a type parameter first check the type. {@link #readSequence()} returns a reader of the content
 * of the sequence: it must be closed before this reader is used again, and closing it skips any unread content.
 * <p>
 * Framing errors (truncated input, invalid or too long lengths) are fatal {@link DecodeException}s. A content error
 * (an unexpected type, a primitive element of an invalid length) is a non-fatal one which leaves the reader at the
 * next element.
 */
public final class Asn1Reader implements Closeable {
    private final InputStream stream;
    private final int maxElementSize;
    /** {@code true} for the reader of a sequence, whose content is {@code remaining} bytes long. */
    private final boolean isBounded;
    private long remaining;

    /** The type of the next element, or -1 if it was not read yet. */
    private int type = -1;
    /** The length of the next element, or -1 if it was not read yet. */
    private int length = -1;
    /**
     * The number of length bytes still to be read after the first one of a long form length, or -1 if the first one
     * was not read yet. This keeps a partly received length across {@link #elementAvailable()} calls.
     */
    private int lengthBytesLeft = -1;

    Asn1Reader(final InputStream stream, final int maxElementSize) {
        this(stream, maxElementSize, false, 0);
    }

    private Asn1Reader(final InputStream stream, final int maxElementSize, final boolean isBounded,
                       final long remaining) {
        this.stream = stream;
        this.maxElementSize = maxElementSize;
        this.isBounded = isBounded;
        this.remaining = remaining;
    }

    /**
     * Returns {@code true} if the next element, header and content, can be read without blocking, as told by the
     * stream's {@code available()}. The bytes of a partly received header are consumed and kept, so that the next call
     * continues where this one stopped.
     *
     * @return {@code true} if the next element can be read without blocking.
     * @throws IOException
     *             If an error occurs while reading, or if the element is longer than the maximum element size.
     */
    public boolean elementAvailable() throws IOException {
        return readHeader(true) && stream.available() >= length;
    }

    /**
     * Returns {@code true} if another element remains: in the content of a sequence, before its end; otherwise, before
     * the end of the stream.
     *
     * @return {@code true} if another element remains.
     * @throws IOException
     *             If an error occurs while reading.
     */
    public boolean hasNextElement() throws IOException {
        if (type >= 0) {
            return true;
        } else if (isBounded) {
            return remaining > 0;
        }
        final int b = stream.read();
        if (b < 0) {
            return false;
        }
        type = b;
        return true;
    }

    /**
     * Returns the type of the next element without reading it.
     *
     * @return The type of the next element.
     * @throws IOException
     *             If an error occurs while reading, or if no element remains.
     */
    public byte peekType() throws IOException {
        readHeader(false);
        return (byte) type;
    }

    /**
     * Returns the content length of the next element without reading it.
     *
     * @return The content length of the next element.
     * @throws IOException
     *             If an error occurs while reading, or if the length is invalid or longer than the maximum element
     *             size.
     */
    public int peekLength() throws IOException {
        readHeader(false);
        return length;
    }

    /**
     * Reads the next element as a boolean.
     *
     * @return The boolean value.
     * @throws IOException
     *             If an error occurs while reading, or if the content is not one byte.
     */
    public boolean readBoolean() throws IOException {
        return readContent(1, 1)[0] != 0;
    }

    /**
     * Reads the next element as a boolean, checking its type.
     *
     * @param type
     *            The expected type.
     * @return The boolean value.
     * @throws IOException
     *             If an error occurs while reading, or if the element has another type or is not one byte.
     */
    public boolean readBoolean(final byte type) throws IOException {
        checkType(type);
        return readBoolean();
    }

    /**
     * Reads the next element as an integer of at most eight bytes.
     *
     * @return The integer value.
     * @throws IOException
     *             If an error occurs while reading, or if the content is empty or longer than eight bytes.
     */
    public long readInteger() throws IOException {
        return toLong(readContent(1, 8));
    }

    /**
     * Reads the next element as an integer of at most eight bytes, checking its type.
     *
     * @param type
     *            The expected type.
     * @return The integer value.
     * @throws IOException
     *             If an error occurs while reading, or if the element has another type, or if its content is empty or
     *             longer than eight bytes.
     */
    public long readInteger(final byte type) throws IOException {
        checkType(type);
        return readInteger();
    }

    /**
     * Reads the next element as an enumerated value of at most four bytes.
     *
     * @return The enumerated value.
     * @throws IOException
     *             If an error occurs while reading, or if the content is empty or longer than four bytes.
     */
    public int readEnumerated() throws IOException {
        return (int) toLong(readContent(1, 4));
    }

    /**
     * Reads the next element as a null.
     *
     * @throws IOException
     *             If an error occurs while reading, or if the content is not empty.
     */
    public void readNull() throws IOException {
        readContent(0, 0);
    }

    /**
     * Reads the next element as an octet string.
     *
     * @return The content of the element.
     * @throws IOException
     *             If an error occurs while reading.
     */
    public ByteString readOctetString() throws IOException {
        return ByteString.wrap(readContent(0, Integer.MAX_VALUE));
    }

    /**
     * Reads the next element as an octet string, checking its type.
     *
     * @param type
     *            The expected type.
     * @return The content of the element.
     * @throws IOException
     *             If an error occurs while reading, or if the element has another type.
     */
    public ByteString readOctetString(final byte type) throws IOException {
        checkType(type);
        return readOctetString();
    }

    /**
     * Reads the next element as an octet string holding UTF-8 text.
     *
     * @return The decoded content of the element.
     * @throws IOException
     *             If an error occurs while reading.
     */
    public String readOctetStringAsString() throws IOException {
        return new String(readContent(0, Integer.MAX_VALUE), StandardCharsets.UTF_8);
    }

    /**
     * Reads the header of the next element, a sequence, and returns a reader of its content. The returned reader must
     * be closed before this reader is used again.
     *
     * @return A reader of the content of the sequence.
     * @throws IOException
     *             If an error occurs while reading.
     */
    public Asn1Reader readSequence() throws IOException {
        final int contentLength = peekLength();
        consume(contentLength);
        return new Asn1Reader(stream, maxElementSize, true, contentLength);
    }

    /**
     * Reads the header of the next element, a sequence, checking its type, and returns a reader of its content. The
     * returned reader must be closed before this reader is used again.
     *
     * @param type
     *            The expected type.
     * @return A reader of the content of the sequence.
     * @throws IOException
     *             If an error occurs while reading, or if the element has another type.
     */
    public Asn1Reader readSequence(final byte type) throws IOException {
        checkType(type);
        return readSequence();
    }

    /**
     * Reads the header of the next element, a set, and returns a reader of its content. The returned reader must be
     * closed before this reader is used again.
     *
     * @return A reader of the content of the set.
     * @throws IOException
     *             If an error occurs while reading.
     */
    public Asn1Reader readSet() throws IOException {
        return readSequence();
    }

    /**
     * Closes this reader. The reader of a sequence skips the rest of the sequence, so that the reader it came from is
     * at the next element; any other reader closes its stream.
     *
     * @throws IOException
     *             If an error occurs while skipping or closing.
     */
    @Override
    public void close() throws IOException {
        type = -1;
        length = -1;
        lengthBytesLeft = -1;
        if (isBounded) {
            skip(remaining);
            remaining = 0;
        } else {
            stream.close();
        }
    }

    /**
     * Reads as much of the next header as is needed. With {@code onlyIfAvailable}, stops without blocking and returns
     * {@code false} when the stream has not yet received the next header bytes.
     */
    private boolean readHeader(final boolean onlyIfAvailable) throws IOException {
        if (type < 0) {
            if (onlyIfAvailable && stream.available() < 1) {
                return false;
            }
            type = readByte();
        }
        if (length >= 0) {
            return true;
        }
        int partialLength = 0;
        if (lengthBytesLeft < 0) {
            if (onlyIfAvailable && stream.available() < 1) {
                return false;
            }
            final int first = readByte();
            if (first < 0x80) {
                return setLength(first);
            } else if (first == 0x80 || first > 0x84) {
                // Indefinite length, or a length of more than four bytes.
                throw DecodeException.fatalError(ERR_ASN1_INVALID_LENGTH.get());
            }
            lengthBytesLeft = first & 0x7F;
        }
        if (onlyIfAvailable && stream.available() < lengthBytesLeft) {
            return false;
        }
        while (lengthBytesLeft > 0) {
            partialLength = (partialLength << 8) | readByte();
            lengthBytesLeft--;
        }
        if (partialLength < 0) {
            throw DecodeException.fatalError(ERR_ASN1_INVALID_LENGTH.get());
        }
        return setLength(partialLength);
    }

    private boolean setLength(final int contentLength) throws DecodeException {
        if (maxElementSize > 0 && contentLength > maxElementSize) {
            throw DecodeException.fatalError(ERR_ASN1_ELEMENT_TOO_LONG.get(contentLength, maxElementSize));
        }
        length = contentLength;
        return true;
    }

    private void checkType(final byte expectedType) throws IOException {
        if (peekType() != expectedType) {
            throw DecodeException.error(ERR_ASN1_UNEXPECTED_TYPE.get(type, expectedType & 0xFF));
        }
    }

    /**
     * Reads the content of the next element. If its length is not between the provided bounds, the element is
     * skipped and a non-fatal error thrown.
     */
    private byte[] readContent(final int minLength, final int maxLength) throws IOException {
        final int contentLength = peekLength();
        final int contentType = type;
        consume(contentLength);
        if (contentLength < minLength || contentLength > maxLength) {
            skip(contentLength);
            throw DecodeException.error(ERR_ASN1_INVALID_CONTENT_LENGTH.get(contentType, contentLength));
        }
        final byte[] content = new byte[contentLength];
        int read = 0;
        while (read < contentLength) {
            final int n = stream.read(content, read, contentLength - read);
            if (n < 0) {
                throw DecodeException.fatalError(ERR_ASN1_TRUNCATED_ELEMENT.get());
            }
            read += n;
        }
        return content;
    }

    /** Ends the current element, whose content the caller reads, and checks that it fits in this sequence. */
    private void consume(final int contentLength) throws DecodeException {
        if (isBounded) {
            if (contentLength > remaining) {
                throw DecodeException.fatalError(ERR_ASN1_TRUNCATED_ELEMENT.get());
            }
            remaining -= contentLength;
        }
        type = -1;
        length = -1;
        lengthBytesLeft = -1;
    }

    private int readByte() throws IOException {
        if (isBounded && remaining == 0) {
            throw DecodeException.fatalError(ERR_ASN1_TRUNCATED_ELEMENT.get());
        }
        final int b = stream.read();
        if (b < 0) {
            throw DecodeException.fatalError(ERR_ASN1_TRUNCATED_ELEMENT.get());
        }
        if (isBounded) {
            remaining--;
        }
        return b;
    }

    private void skip(long count) throws IOException {
        while (count > 0) {
            final long skipped = stream.skip(count);
            if (skipped > 0) {
                count -= skipped;
            } else if (stream.read() >= 0) {
                count--;
            } else {
                throw DecodeException.fatalError(ERR_ASN1_TRUNCATED_ELEMENT.get());
            }
        }
    }

    private static long toLong(final byte[] content) {
        // Two's complement, most significant byte first: the first byte carries the sign.
        long value = content[0];
        for (int i = 1; i < content.length; i++) {
            value = (value << 8) | (content[i] & 0xFF);
        }
        return value;
    }
}
