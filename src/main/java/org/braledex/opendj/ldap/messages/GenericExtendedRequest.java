package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.ByteString;

/**
 * An extended request which holds its OID and value as they are, such as one received by a server.
 */
final class GenericExtendedRequest extends ExtendedRequest<ExtendedResult> {
    private final String oid;
    private final ByteString value;

    GenericExtendedRequest(final String oid, final ByteString value) {
        this.oid = oid;
        this.value = value;
    }

    @Override
    public String getOid() {
        return oid;
    }

    @Override
    public ByteString getValue() {
        return value;
    }

    @Override
    public ExtendedResultDecoder<ExtendedResult> getResultDecoder() {
        return EXTENDED_RESULT_DECODER;
    }
}
