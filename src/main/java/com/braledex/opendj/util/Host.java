package com.braledex.opendj.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * A host name or IP address. Hosts are compared by name, without case.
 */
public final class Host implements Comparable<Host> {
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
     */
    public static Host valueOf(final String host) {
        final boolean isBracketed = host.length() > 1 && host.charAt(0) == '[' && host.endsWith("]");
        return new Host(isBracketed ? host.substring(1, host.length() - 1) : host);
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
