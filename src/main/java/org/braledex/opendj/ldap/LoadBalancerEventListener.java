package org.braledex.opendj.ldap;

import java.util.EventListener;

/**
 * A listener of the servers of a load balancer becoming available or unavailable.
 */
public interface LoadBalancerEventListener extends EventListener {
    /**
     * Called when a server becomes available again.
     *
     * @param client
     *            The client of the server.
     */
    void handleLdapClientOnline(LdapClient client);

    /**
     * Called when a server becomes unavailable.
     *
     * @param client
     *            The client of the server.
     * @param error
     *            The error which made the server unavailable.
     */
    void handleLdapClientOffline(LdapClient client, LdapException error);
}
