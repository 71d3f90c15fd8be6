package org.braledex.opendj.security;

import java.security.GeneralSecurityException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;

/**
 * The TLS settings of a client or a server: the key manager which provides its own certificate and
 * the trust manager which checks the certificate of the other party.
 */
public final class SslOptions {
    private final SSLContext sslContext;

    private SslOptions(final SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    /**
     * Returns new TLS options using the provided key manager and trust manager.
     *
     * @param keyManager
     *            The key manager, or {@code null} for a client which presents no certificate.
     * @param trustManager
     *            The trust manager.
     * @return The new TLS options.
     * @throws GeneralSecurityException
     *             If no TLS context can be made.
     */
    public static SslOptions newSslOptions(final KeyManager keyManager, final TrustManager trustManager)
            throws GeneralSecurityException {
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManager != null ? new KeyManager[] { keyManager } : null,
                new TrustManager[] { trustManager }, null);
        return new SslOptions(sslContext);
    }

    /**
     * Returns a new client-mode TLS engine for a connection to the provided server.
     *
     * @param options
     *            The TLS options.
     * @param host
     *            The host name of the server.
     * @param port
     *            The port of the server.
     * @return The new client-mode TLS engine.
     */
    public static SSLEngine newClientSslEngine(final SslOptions options, final String host, final int port) {
        final SSLEngine engine = options.sslContext.createSSLEngine(host, port);
        engine.setUseClientMode(true);
        return engine;
    }

    /**
     * Returns a new server-mode TLS engine.
     *
     * @param options
     *            The TLS options.
     * @return The new server-mode TLS engine.
     */
    public static SSLEngine newServerSslEngine(final SslOptions options) {
        final SSLEngine engine = options.sslContext.createSSLEngine();
        engine.setUseClientMode(false);
        return engine;
    }
}
