package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.security.SslOptions;

/**
 * The StartTLS extended request, which asks the server to switch the connection to TLS. It carries
 * the client's TLS options and no value on the wire.
 */
public final class StartTlsExtendedRequest extends ExtendedRequest<StartTlsExtendedResult> {
    /** The OID of the StartTLS extended request and result. */
    public static final String OID = "1.3.6.1.4.1.1466.20037";

    private static final ExtendedResultDecoder<StartTlsExtendedResult> RESULT_DECODER =
            (result, options) -> result instanceof StartTlsExtendedResult
                    ? (StartTlsExtendedResult) result
                    : new StartTlsExtendedResult(result);

    private final SslOptions sslOptions;

    StartTlsExtendedRequest(final SslOptions sslOptions) {
        this.sslOptions = sslOptions;
    }

    /**
     * Returns the TLS options used once the server accepts this request.
     *
     * @return The TLS options.
     */
    public SslOptions getSslOptions() {
        return sslOptions;
    }

    @Override
    public String getOid() {
        return OID;
    }

    @Override
    public ByteString getValue() {
        return null;
    }

    @Override
    public ExtendedResultDecoder<StartTlsExtendedResult> getResultDecoder() {
        return RESULT_DECODER;
    }
}
