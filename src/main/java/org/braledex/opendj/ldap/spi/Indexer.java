package org.braledex.opendj.ldap.spi;

import java.util.function.Consumer;

import org.braledex.opendj.ldap.ByteSequence;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.schema.Schema;

/**
 * Index keys for a particular index.
 *
 * <p>The indexing framework will invoke the methods on objects of this class in the
 * sequence specified below.</p>
 *
 * <ol><li>{@link #getIndexId()}</li>
 *     <li>{@link #createKeys}</li></ol>
 */
public interface Indexer {

    /**
     * Identify the index for the keys this Indexer generates.
     *
     * @return the index id.
     */
    String getIndexId();

    /**
     * Generate the keys to add to the index for a given attribute value.
     *
     * @param schema
     *            the schema to which the attribute belongs
     * @param value
     *            the attribute value to convert
     * @param keys
     *            the generated keys, keys will be processed on return
     * @throws DecodeException
     *            if the value cannot be decoded
     */
    void createKeys(Schema schema, ByteSequence value, Consumer<ByteString> keys)
            throws DecodeException;

    /**
     * Convenience method for consistent conversion of binary keys to a human-readable string.
     *
     * @param key The key
     * @return The human readable string
     */
    String keyToHumanReadableString(ByteSequence key);

}
