package org.braledex.opendj.ldap;

import org.braledex.opendj.ldap.messages.Result;

/**
 * Thrown when the connection to the server failed or could not be made.
 */
public final class ConnectionException extends LdapException {
    private static final long serialVersionUID = 1L;

    ConnectionException(final Result result) {
        super(result);
    }
}
