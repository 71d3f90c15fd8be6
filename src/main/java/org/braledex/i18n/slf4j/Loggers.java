package org.braledex.i18n.slf4j;

/**
 * The loggers of the library, one for each area.
 */
public final class Loggers {
    /** The logger of the LDAP protocol layer. */
    public static final LocalizedLogger PROTOCOL_LDAP = new LocalizedLogger("org.braledex.opendj.protocol.ldap");

    /** The logger of the LDAP client. */
    public static final LocalizedLogger PROTOCOL_LDAP_CLIENT =
            new LocalizedLogger("org.braledex.opendj.protocol.ldap.client");

    /** The logger of the LDAP server. */
    public static final LocalizedLogger PROTOCOL_LDAP_SERVER =
            new LocalizedLogger("org.braledex.opendj.protocol.ldap.server");

    /** The logger of the SASL layer. */
    public static final LocalizedLogger PROTOCOL_SASL = new LocalizedLogger("org.braledex.opendj.protocol.sasl");

    /** Prevent instantiation. */
    private Loggers() {
    }
}
