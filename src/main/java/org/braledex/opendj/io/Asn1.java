package org.braledex.opendj.io;

import java.io.InputStream;
import java.util.function.Consumer;

import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.ByteStringReader;

/**
 * This class provides a set of simple factory methods for creating new ASN.1 readers and new ASN.1 writers.
 */
public final class Asn1 {
    static final int STACK_INCR = 8;

    /**
     * Returns a newly created BER ASN.1 reader backed by the provided byte array. An uninitialized element size limit
     * will be used.
     * <p>
     * It is the responsibility of the caller to call {@link Asn1Reader#close()} when the reader is no longer needed.
     *
     * @param array The byte array containing the data to be read.
     * @return A newly created BER ASN.1 reader backed by the provided byte array.
     */
    public static Asn1Reader getReader(final byte[] array) {
        // An element size limit of zero means unlimited.
        return getReader(array, 0);
    }

    /**
     * Returns a newly created BER ASN.1 reader backed by the provided byte array, limited to elements of at most
     * {@code maxElementSize} bytes. If no maximum size is necessary, maxElementSize(0) will be used.
     * <p>
     * It is the responsibility of the caller to call {@link Asn1Reader#close()} when the reader is no longer needed.
     *
     * @param array The byte array containing the data to be read.
     * @param maxElementSize The maximum BER element size that the reader should try to read, or {@code 0} to indicate
     * unlimited element size.
     * @return A newly created BER ASN.1 reader backed by the provided byte array.
     */
    public static Asn1Reader getReader(final byte[] array, final int maxElementSize) {
        // The byte-array, byte-string and byte-string-reader overloads all lead to the InputStream
        // form. They share one reader construction, and the size limit is passed along unchanged.
        return getReader(ByteString.wrap(array), maxElementSize);
    }

    /**
     * Returns a newly created BER ASN.1 reader backed by the provided byte string.
     * <p>
     * It is the responsibility of the caller to call {@link Asn1Reader#close()} when the reader is no longer needed.
     *
     * @param bytes The byte string containing the data to be read.
     * @return A newly created BER ASN.1 reader backed by the provided byte string.
     */
    public static Asn1Reader getReader(final ByteString bytes) {
        return getReader(bytes, 0);
    }

    /**
     * Returns a newly created BER ASN.1 reader backed by the provided byte string, limited to elements of at most
     * {@code maxElementSize} bytes. If no maximum size is necessary, maxElementSize(0) will be used.
     * <p>
     * It is the responsibility of the caller to call {@link Asn1Reader#close()} when the reader is no longer needed.
     *
     * @param bytes The byte string containing the data to be read.
     * @param maxElementSize The maximum BER element size that the reader should try to read, or {@code 0} to indicate
     * unlimited element size.
     * @return A newly created BER ASN.1 reader backed by the provided byte string.
     */
    public static Asn1Reader getReader(final ByteString bytes, final int maxElementSize) {
        return getReader(bytes.asReader(), maxElementSize);
    }

    /**
     * Returns a newly created BER ASN.1 reader backed by the provided byte string reader. The current position of the
     * byte string reader will be used as the start of the data to be read.
     * <p>
     * It is the responsibility of the caller to call {@link Asn1Reader#close()} when the reader is no longer needed.
     *
     * @param reader The byte string reader containing the data to be read.
     * @return A newly created BER ASN.1 reader backed by the provided byte string reader.
     */
    public static Asn1Reader getReader(final ByteStringReader reader) {
        return getReader(reader, 0);
    }

    /**
     * Returns a newly created BER ASN.1 reader backed by the provided byte string reader, limited to elements of at
     * most {@code maxElementSize} bytes. If no maximum size is necessary, maxElementSize(0) will be used.
     * <p>
     * It is the responsibility of the caller to call {@link Asn1Reader#close()} when the reader is no longer needed.
     *
     * @param reader The byte string reader containing the data to be read.
     * @param maxElementSize The maximum BER element size that the reader should try to read, or {@code 0} to indicate
     * unlimited element size.
     * @return A newly created BER ASN.1 reader backed by the provided byte string reader.
     */
    public static Asn1Reader getReader(final ByteStringReader reader, final int maxElementSize) {
        // The data starts at the reader's current position, not at its beginning. Bytes the reader
        // has already consumed are never seen.
        return getReader(reader.asInputStream(), maxElementSize);
    }

    /**
     * Returns a newly created BER ASN.1 reader using the provided input stream. No buffering is added here, so if the
     * {@code stream} parameter represents a socket, file or some other I/O style resource, it is the responsibility of
     * the caller to wrap it in some sort of buffered input stream for performance reasons.
     * <p>
     * It is the responsibility of the caller to call {@link Asn1Reader#close()} when the reader is no longer needed.
     *
     * @param stream The input stream containing the data to be read.
     * @return A newly created BER ASN.1 reader using the provided input stream.
     */
    public static Asn1Reader getReader(final InputStream stream) {
        return getReader(stream, 0);
    }

    /**
     * Returns a newly created BER ASN.1 reader using the provided input stream. No buffering is added here, so if the
     * {@code stream} parameter represents a socket, file or some other I/O style resource, it is the responsibility of
     * the caller to wrap it in some sort of buffered input stream for performance reasons.
     * The reader is limited to elements of at most {@code maxElementSize} bytes. If no maximum size is necessary,
     * maxElementSize(0) will be used.
     * <p>
     * It is the responsibility of the caller to call {@link Asn1Reader#close()} when the reader is no longer needed.
     *
     * @param stream The input stream containing the data to be read.
     * @param maxElementSize The maximum BER element size that the reader should try to read, or {@code 0} to indicate
     * unlimited element size.
     * @return A newly created BER ASN.1 reader using the provided input stream.
     */
    public static Asn1Reader getReader(final InputStream stream, final int maxElementSize) {
        // Every getReader overload ends here. No buffering is added, and closing the returned
        // reader stays the caller's duty.
        return new Asn1Reader(stream, maxElementSize);
    }

    /**
     * Returns a newly created ASN.1 writer with an initial buffer capacity of 32 bytes.
     *
     * @return A newly created ASN.1 writer.
     */
    public static Asn1Writer getWriter() {
        // The default initial capacity of 32 bytes matches the Javadoc. Callers that know their
        // size can pass their own value to the other overload.
        return getWriter(32);
    }

    /**
     * Returns a newly created ASN.1 writer with an initial buffer capacity of {@code initialCapacity} bytes.
     *
     * @param initialCapacity The initial capacity, in bytes, of the internal buffer.
     * @return A newly created ASN.1 writer.
     */
    public static Asn1Writer getWriter(final int initialCapacity) {
        return new Asn1Writer(initialCapacity);
    }

    /**
     * This aims to ease writing of an ASN.1 sequence.
     *
     * @param sequenceWriter
     *            This hook is responsible for writing the content of the sequence.
     * @return The ASN.1 sequence as a byte string.
     */
    public static ByteString writeAsn1Sequence(final Consumer<Asn1Writer> sequenceWriter) {
        // The outer writer is kept so that its bytes can still be read after the sequence writer
        // is closed.
        final Asn1Writer writer = getWriter();
        // Try-with-resources closes the sequence writer even when the hook throws. In that case
        // the exception propagates and no byte string is returned.
        try (final Asn1Writer asn1Writer = writer.writeSequence()) {
            sequenceWriter.accept(asn1Writer);
        }
        // The bytes are read only after the try block has closed the sequence writer. Moving this
        // call inside the block would read the output before that close.
        return writer.toByteString();
    }

    /** Prevent class from being instantiated. */
    private Asn1() {
    }
}
