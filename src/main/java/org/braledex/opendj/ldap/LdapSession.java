package org.braledex.opendj.ldap;

import io.reactivex.rxjava3.core.Completable;

import java.net.InetSocketAddress;

import javax.net.ssl.SSLSession;

import org.braledex.opendj.io.rx.ProxyProtocolHeader;
import org.braledex.opendj.ldap.messages.ExtendedResult;

/**
 * The session of a client connected to an {@link LdapServer}.
 */
public interface LdapSession {
    /**
     * Returns a completable which completes when the connection of this session is closed.
     *
     * @return A completable which completes when the connection is closed.
     */
    Completable onClose();

    /** Closes the connection of this session. */
    void disconnect();

    /**
     * Sends the notice of disconnection to the client, then closes the connection of this session.
     *
     * @param resultCode
     *            The result code of the notice of disconnection.
     * @param diagnosticMessage
     *            The diagnostic message of the notice of disconnection.
     */
    void disconnect(ResultCode resultCode, CharSequence diagnosticMessage);

    /**
     * Returns the local address of the connection.
     *
     * @return The local address of the connection.
     */
    InetSocketAddress getLocalAddress();

    /**
     * Returns the address of the client.
     *
     * @return The address of the client.
     */
    InetSocketAddress getRemoteAddress();

    /**
     * Returns the security strength factor of the connection: the key size of its TLS cipher, or the strength of
     * its SASL layer, whichever is higher, and 0 for a connection in clear text.
     *
     * @return The security strength factor of the connection.
     */
    int getSecurityStrengthFactor();

    /**
     * Returns the SSL session of the connection, or {@code null} if it is not secured by TLS.
     *
     * @return The SSL session of the connection, or {@code null}.
     */
    SSLSession getSslSession();

    /**
     * Returns a completable sending the provided unsolicited notification to the client.
     *
     * @param notification
     *            The unsolicited notification.
     * @return A completable sending the notification.
     */
    Completable sendUnsolicitedNotification(ExtendedResult notification);

    /**
     * Returns the PROXY protocol header which the connection started with, or {@code null} if it had none.
     *
     * @return The PROXY protocol header of the connection, or {@code null}.
     */
    ProxyProtocolHeader getProxyProtocolHeader();
}
