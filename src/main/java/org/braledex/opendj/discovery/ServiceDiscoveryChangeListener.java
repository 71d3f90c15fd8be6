package org.braledex.opendj.discovery;

/** Listen to changes on service discovery mechanism. */
public interface ServiceDiscoveryChangeListener {

    /**
     * Indicates that partitions have changed on the current observed service discovery mechanism.
     *
     * @param mechanism The current observed service discovery mechanism.
     */
    void partitionsChanged(ServiceDiscoveryMechanism mechanism);
}
