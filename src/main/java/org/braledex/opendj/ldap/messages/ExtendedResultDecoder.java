package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.DecodeOptions;

/**
 * Turns the extended result received for an extended request into the result type of that
 * request.
 *
 * @param <R>
 *            The result type of the extended request.
 */
public interface ExtendedResultDecoder<R extends ExtendedResult> {
    /**
     * Decodes the provided extended result.
     *
     * @param result
     *            The extended result, as received.
     * @param options
     *            The options used to decode the result value.
     * @return The decoded result.
     * @throws DecodeException
     *             If the result cannot be decoded.
     */
    R decodeExtendedResult(ExtendedResult result, DecodeOptions options) throws DecodeException;
}
