package org.braledex.opendj.ldap;

import org.braledex.opendj.ldap.messages.Result;

/**
 * Thrown when the entry that an operation targets does not exist.
 */
public final class EntryNotFoundException extends LdapException {
    private static final long serialVersionUID = 1L;

    EntryNotFoundException(final Result result) {
        super(result);
    }
}
