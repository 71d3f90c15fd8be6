package org.braledex.opendj.ldap;

import java.util.EventListener;

import org.braledex.opendj.ldap.messages.ExtendedResult;

/**
 * A listener of the events of an {@link LdapClientSocket}.
 */
public interface ConnectionEventListener extends EventListener {
    /** Called once the socket is closed by its owner. */
    void handleConnectionClosed();

    /**
     * Called once the socket fails, or is disconnected by the server.
     *
     * @param isDisconnectNotification
     *            {@code true} if the server sent a notice of disconnection.
     * @param error
     *            The error which ended the connection.
     */
    void handleConnectionError(boolean isDisconnectNotification, LdapException error);

    /**
     * Called for each unsolicited notification which the server sends.
     *
     * @param notification
     *            The unsolicited notification.
     */
    void handleUnsolicitedNotification(ExtendedResult notification);
}
