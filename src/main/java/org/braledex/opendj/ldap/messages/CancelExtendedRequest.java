package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.io.Asn1;
import org.braledex.opendj.ldap.ByteString;

/**
 * The RFC 3909 cancel extended request, which asks the server to stop an operation and to answer
 * it with the canceled result code.
 */
public final class CancelExtendedRequest extends ExtendedRequest<ExtendedResult> {
    /** The OID of the cancel extended request. */
    public static final String OID = "1.3.6.1.1.8";

    private final int requestId;

    CancelExtendedRequest(final int requestId) {
        this.requestId = requestId;
    }

    /**
     * Returns the message ID of the request to be cancelled.
     *
     * @return The message ID of the request to be cancelled.
     */
    public int getRequestId() {
        return requestId;
    }

    @Override
    public String getOid() {
        return OID;
    }

    /**
     * Returns the encoded value: {@code SEQUENCE { cancelID MessageID }}.
     *
     * @return The encoded value.
     */
    @Override
    public ByteString getValue() {
        return Asn1.writeAsn1Sequence(writer -> writer.writeInteger(requestId));
    }

    @Override
    public ExtendedResultDecoder<ExtendedResult> getResultDecoder() {
        return EXTENDED_RESULT_DECODER;
    }
}
