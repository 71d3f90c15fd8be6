package org.braledex.opendj.ldap.messages;

import javax.security.sasl.SaslServer;

import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.ResultCode;

/**
 * The bind result, with the server SASL credentials of a SASL bind round.
 */
public final class BindResult extends Result {
    private ByteString serverSaslCredentials;
    private SaslServer saslServer;

    BindResult(final ResultCode resultCode) {
        super(resultCode);
    }

    /**
     * Returns the server SASL credentials, or {@code null} if there are none.
     *
     * @return The server SASL credentials, or {@code null}.
     */
    public ByteString getServerSaslCredentials() {
        return serverSaslCredentials;
    }

    /**
     * Sets the server SASL credentials.
     *
     * @param serverSaslCredentials
     *            The server SASL credentials, or {@code null} for none.
     * @return This result.
     */
    public BindResult setServerSaslCredentials(final ByteString serverSaslCredentials) {
        this.serverSaslCredentials = serverSaslCredentials;
        return this;
    }

    /**
     * Returns the SASL server of a completed SASL bind, attached by the server's bind handler, or
     * {@code null}.
     *
     * @return The SASL server, or {@code null}.
     */
    public SaslServer getSaslServer() {
        return saslServer;
    }

    /**
     * Attaches the SASL server of a SASL bind to this result. It is attached to the final result
     * only, because the server socket wraps later messages with it when it negotiated integrity or
     * confidentiality, and disposes it otherwise.
     *
     * @param saslServer
     *            The SASL server.
     * @return This result.
     */
    public BindResult setSaslServer(final SaslServer saslServer) {
        this.saslServer = saslServer;
        return this;
    }

    @Override
    public BindResult setResultCode(final ResultCode resultCode) {
        super.setResultCode(resultCode);
        return this;
    }

    @Override
    public BindResult setMatchedDn(final String matchedDn) {
        super.setMatchedDn(matchedDn);
        return this;
    }

    @Override
    public BindResult setDiagnosticMessage(final CharSequence diagnosticMessage) {
        super.setDiagnosticMessage(diagnosticMessage);
        return this;
    }

    @Override
    public BindResult setCause(final Throwable cause) {
        super.setCause(cause);
        return this;
    }

    @Override
    public ResponseType getType() {
        return ResponseType.BIND_RESULT;
    }
}
