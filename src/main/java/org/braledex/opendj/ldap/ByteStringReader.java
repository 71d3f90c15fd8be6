package org.braledex.opendj.ldap;

import java.io.InputStream;

/**
 * A reader of a {@link ByteString}.
 */
public final class ByteStringReader extends ByteSequenceReader {

    ByteStringReader(final ByteString byteString) {
        super(byteString);
    }

    /**
     * Returns an input stream which reads the rest of the byte string, starting at this reader's current position.
     * Reading from the stream advances this reader.
     *
     * @return An input stream which reads the rest of the byte string.
     */
    public InputStream asInputStream() {
        return new InputStream() {
            @Override
            public int read() {
                return remaining() > 0 ? readByte() & 0xFF : -1;
            }

            @Override
            public int available() {
                return remaining();
            }
        };
    }
}
