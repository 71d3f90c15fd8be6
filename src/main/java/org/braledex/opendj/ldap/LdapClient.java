package org.braledex.opendj.ldap;

import io.reactivex.rxjava3.core.Single;

import java.io.Closeable;

/**
 * A client API for connecting to LDAP servers and LDAP like servers.
 */
public interface LdapClient extends Closeable {

    /**
     * Connect to a remote server using the configuration provided when this client was
     * created.
     *
     * @return A {@link Single} emitting the newly connected socket.
     */
    public abstract Single<LdapClientSocket> connect();

    /**
     * Closes this client and any associated resources.
     */
    @Override
    public abstract void close();
}
