package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.ByteString;

/**
 * An extended request, identified by its OID.
 *
 * @param <R>
 *            The type of the result of this request.
 */
public abstract class ExtendedRequest<R extends ExtendedResult> extends AbstractRequest {
    /** The decoder of the requests whose result is a plain extended result. */
    static final ExtendedResultDecoder<ExtendedResult> EXTENDED_RESULT_DECODER = (result, options) -> result;

    ExtendedRequest() {
        // Only the requests of this package extend this class.
    }

    /**
     * Returns the OID of this extended request.
     *
     * @return The OID of this extended request.
     */
    public abstract String getOid();

    /**
     * Returns the encoded value of this extended request, or {@code null} if it has none.
     *
     * @return The value of this extended request, or {@code null}.
     */
    public abstract ByteString getValue();

    /**
     * Returns the decoder which turns the extended result received for this request into its
     * result type.
     *
     * @return The result decoder of this request.
     */
    public abstract ExtendedResultDecoder<R> getResultDecoder();

    @Override
    public RequestType getType() {
        return RequestType.EXTENDED;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(oid=" + getOid() + ", value=" + getValue()
                + ", controls=" + getControls() + ")";
    }
}
