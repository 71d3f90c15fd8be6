package org.braledex.opendj.discovery;

import java.io.Closeable;
import java.util.Collection;

import org.braledex.opendj.ldap.Dn;

/**
 * Obtain partitions for the connection factory implementation. The mapping between server
 * endpoints and base DNs is built using the <code>ServiceDiscoveryMechanism</code>.
 *
 * <p>Whenever that mapping changes, the <code>ServiceDiscoveryMechanism</code> must notify the
 * listeners by calling the {@link
 * ServiceDiscoveryChangeListener#partitionsChanged(ServiceDiscoveryMechanism)} method.
 */
public interface ServiceDiscoveryMechanism extends Closeable {

    /**
     * Narrows Closeable.close so that callers need not handle IOException.
     */
    @Override
    void close();

    /**
     * Registered listeners are told through partitionsChanged whenever the mapping changes.
     */
    void registerChangeListener(ServiceDiscoveryChangeListener changeListener);

    void deregisterChangeListener(ServiceDiscoveryChangeListener changeListener);

    /** Returns the partition of the servers holding the given base DNs. */
    Partition getPartition(Collection<Dn> baseDNs);
}
