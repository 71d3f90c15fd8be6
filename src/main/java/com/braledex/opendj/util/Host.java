package com.braledex.opendj.util;

import static com.braledex.opendj.ldap.CoreMessages.ERR_HOST_INVALID;
import static com.braledex.opendj.ldap.CoreMessages.ERR_INVALID_HOST_PORT_INVALID_IPV6;
import static com.braledex.opendj.ldap.CoreMessages.ERR_INVALID_HOST_PORT_NO_HOST;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.regex.Pattern;

import org.braledex.i18n.LocalizedIllegalArgumentException;

/**
 * A host name or IP address. Hosts are compared by name, without case.
 */
public final class Host implements Comparable<Host> {
    private static final Pattern HOST_NAME_OR_IPV4_ADDRESS = Pattern.compile("[A-Za-z0-9._-]+");
    private static final Pattern IPV6_ADDRESS_CHARACTERS = Pattern.compile("[0-9A-Fa-f.]*:[0-9A-Fa-f:.]*");

    /** The host standing for all the addresses of the local machine. */
    public static final Host WILDCARD_ADDRESS = new Host("0.0.0.0");

    private final String name;
    private final String normalizedName;

    private Host(final String name) {
        this.name = name;
        this.normalizedName = name.toLowerCase(Locale.ROOT);
    }

    /**
     * Returns the host with the provided name or IP address. Square brackets around an IPv6 address are removed.
     *
     * @param host
     *            The host name or IP address.
     * @return The host.
     * @throws LocalizedIllegalArgumentException
     *             If {@code host} is empty, or is not a valid host name, IPv4 or IPv6 address.
     */
    public static Host valueOf(final String host) {
        final boolean isBracketed = host.length() > 1 && host.charAt(0) == '[' && host.endsWith("]");
        final String name = isBracketed ? host.substring(1, host.length() - 1) : host;
        if (name.isEmpty()) {
            throw new LocalizedIllegalArgumentException(ERR_INVALID_HOST_PORT_NO_HOST.get(host));
        } else if (isBracketed || name.indexOf(':') >= 0) {
            if (!isIpv6Address(name)) {
                throw new LocalizedIllegalArgumentException(ERR_INVALID_HOST_PORT_INVALID_IPV6.get(host));
            }
        } else if (!HOST_NAME_OR_IPV4_ADDRESS.matcher(name).matches()) {
            throw new LocalizedIllegalArgumentException(ERR_HOST_INVALID.get(host));
        }
        return new Host(name);
    }

    private static boolean isIpv6Address(final String name) {
        // Only an IPv6 literal reaches the parser, so no name is looked up.
        if (!IPV6_ADDRESS_CHARACTERS.matcher(name).matches()) {
            return false;
        }
        try {
            InetAddress.getByName(name);
            return true;
        } catch (final UnknownHostException e) {
            return false;
        }
    }

    /**
     * Returns the host of the provided address: the name the address was created with, or else its IP address. No
     * name lookup is done.
     *
     * @param address
     *            The address.
     * @return The host.
     */
    public static Host valueOf(final InetAddress address) {
        final String nameAndAddress = address.toString();
        final int separator = nameAndAddress.indexOf('/');
        return new Host(separator > 0 ? nameAndAddress.substring(0, separator) : address.getHostAddress());
    }

    /**
     * Returns the socket address of this host and the provided port.
     *
     * @param port
     *            The port.
     * @return The socket address.
     * @throws UnknownHostException
     *             If the IP address of this host could not be determined.
     */
    public InetSocketAddress toInetSocketAddress(final int port) throws UnknownHostException {
        return new InetSocketAddress(InetAddress.getByName(name), port);
    }

    @Override
    public int compareTo(final Host other) {
        return normalizedName.compareTo(other.normalizedName);
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof Host && normalizedName.equals(((Host) obj).normalizedName);
    }

    @Override
    public int hashCode() {
        return normalizedName.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
