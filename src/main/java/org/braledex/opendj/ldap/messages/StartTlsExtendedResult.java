package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.security.SslOptions;

/**
 * The StartTLS extended result. Its response name is always the StartTLS OID. On the server, it
 * carries the TLS options to which the connection switches once the result is written.
 */
public final class StartTlsExtendedResult extends ExtendedResult {
    private final SslOptions sslOptions;

    StartTlsExtendedResult(final ResultCode resultCode, final SslOptions sslOptions) {
        super(resultCode);
        this.sslOptions = sslOptions;
        setOid(StartTlsExtendedRequest.OID);
    }

    /** Makes the StartTLS result of a received extended result, which carries no TLS options. */
    StartTlsExtendedResult(final ExtendedResult result) {
        super(result);
        this.sslOptions = null;
        setOid(StartTlsExtendedRequest.OID);
    }

    /**
     * Returns the server TLS options, or {@code null} on the client.
     *
     * @return The server TLS options, or {@code null}.
     */
    public SslOptions getSslOptions() {
        return sslOptions;
    }
}
