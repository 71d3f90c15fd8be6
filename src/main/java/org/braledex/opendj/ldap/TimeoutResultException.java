package org.braledex.opendj.ldap;

import org.braledex.opendj.ldap.messages.Result;

/**
 * Thrown when a request timed out on the client side.
 */
public final class TimeoutResultException extends LdapException {
    private static final long serialVersionUID = 1L;

    TimeoutResultException(final Result result) {
        super(result);
    }
}
