package org.braledex.opendj.ldap;

/**
 * The options and factories of LDAP clients.
 */
public final class LdapClients extends CommonLdapOptions {
    /** Prevent instantiation. */
    private LdapClients() {
    }
}
