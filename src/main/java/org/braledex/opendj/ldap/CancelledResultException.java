/*
 * Exception for a cancelled operation, built only within this package from the operation's Result.
 */
package org.braledex.opendj.ldap;

import org.braledex.opendj.ldap.messages.Result;

/**
 * Thrown when an operation was cancelled.
 */
public final class CancelledResultException extends LdapException {
    private static final long serialVersionUID = 1L;

    CancelledResultException(final Result result) {
        // The result is handed to LdapException unchanged.
        super(result);
    }
}
