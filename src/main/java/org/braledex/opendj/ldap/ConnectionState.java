package org.braledex.opendj.ldap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.braledex.opendj.ldap.messages.ExtendedResult;

/**
 * The state of a client connection: valid until it fails or is closed, and closed only by its owner. Each event is
 * passed on to the registered listeners; a listener registered after the connection ended hears of it at once.
 */
final class ConnectionState {
    private final List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<>();
    private boolean isClosed;
    private LdapException error;
    private boolean isDisconnectNotification;

    synchronized boolean isValid() {
        return !isClosed && error == null;
    }

    synchronized boolean isClosed() {
        return isClosed;
    }

    synchronized void addConnectionEventListener(final ConnectionEventListener listener) {
        if (isClosed) {
            listener.handleConnectionClosed();
        } else if (error != null) {
            listener.handleConnectionError(isDisconnectNotification, error);
        }
        listeners.add(listener);
    }

    void removeConnectionEventListener(final ConnectionEventListener listener) {
        listeners.remove(listener);
    }

    void handleConnectionClosed() {
        synchronized (this) {
            if (isClosed) {
                return;
            }
            isClosed = true;
        }
        listeners.forEach(ConnectionEventListener::handleConnectionClosed);
    }

    void handleConnectionError(final boolean isDisconnectNotification, final LdapException error) {
        synchronized (this) {
            if (isClosed || this.error != null) {
                return;
            }
            this.error = error;
            this.isDisconnectNotification = isDisconnectNotification;
        }
        listeners.forEach(listener -> listener.handleConnectionError(isDisconnectNotification, error));
    }

    void handleUnsolicitedNotification(final ExtendedResult notification) {
        if (isValid()) {
            listeners.forEach(listener -> listener.handleUnsolicitedNotification(notification));
        }
    }
}
