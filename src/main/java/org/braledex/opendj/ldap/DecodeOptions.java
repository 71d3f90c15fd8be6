package org.braledex.opendj.ldap;

/**
 * The options used when decoding LDAP messages and controls. No option is defined yet.
 */
public final class DecodeOptions {
    /**
     * Creates the default decode options.
     */
    public DecodeOptions() {
        // Nothing to do.
    }
}
