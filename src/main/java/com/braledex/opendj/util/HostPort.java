package com.braledex.opendj.util;

import com.braledex.opendj.ldap.CoreMessages;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.stream.Collectors;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.util.Reject;

/**
 * A class representing a host name/IP Address and port number pair.
 *
 * @param host host name/IP address
 * @param port port number
 */
public record HostPort(
        Host host,
        int port)
    implements Comparable<HostPort>
{
    /**
     * The minimum port number used for listening sockets.
     */
    public static final int MIN_PORT_NUMBER = 1;

    /**
     * The maximum port number used for listening sockets.
     */
    public static final int MAX_PORT_NUMBER = 65535;

    /**
     * Creates a new host port pair.
     *
     * @param host host name/IP address
     * @param port port number
     */
    public HostPort {
        // A null host is rejected first because the special-case check below calls
        // host.toString().
        Reject.ifNull(host);
        // Ports 1 to 65535 are accepted. Outside that range, only port 0 with the host
        // "no-connected-server" passes: a replication broker uses that pair to say no replica is
        // connected. Any other out-of-range port, including 0 and negative values, throws.
        if (!(MIN_PORT_NUMBER <= port && port <= MAX_PORT_NUMBER) && !nullHostPortForReplicationBroker(host, port)) {
            throw new LocalizedIllegalArgumentException(
                    CoreMessages.ERR_HOST_PORT_INVALID_PORT.get(port, MIN_PORT_NUMBER, MAX_PORT_NUMBER));
        }
    }

    /**
     * Creates a new host port pair.
     *
     * @param host host name/IP address
     * @param port port number
     */
    public HostPort(String host, int port) {
        this(Host.valueOf(host), port);
    }

    /**
     * Create a new host port pair representing all addresses for the provided port.
     *
     * @param port port number
     * @return a new host port pair representing all addresses for the provided port
     */
    public static HostPort allAddresses(int port) {
        return new HostPort(Host.WILDCARD_ADDRESS, port);
    }

    /**
     * Creates a host port pairs for a provided set of hosts and a single port.
     *
     * @param hosts the set of hosts
     * @param port  the single port
     * @return a set of HostPorts for all the provided hosts associated with the provided port.
     */
    public static Set<HostPort> toHostPorts(SortedSet<Host> hosts, int port) {
        // The result is a hash set, so the sorted order of the input is not kept and equal hosts
        // collapse into one entry. An empty input yields an empty set.
        Set<HostPort> results = new HashSet<>();
        for (Host host : hosts) {
            results.add(new HostPort(host, port));
        }
        return results;
    }

    /**
     * Returns whether the provided host and port should handle a special replication broker case,
     * when the host declares no connected replica to the broker.
     *
     * @param host the host to check
     * @param port the port to check
     * @return true iff the provided host and port are null for a replication broker
     */
    private static boolean nullHostPortForReplicationBroker(Host host, int port) {
        // Both conditions must hold, so "no-connected-server" with any other out-of-range port is
        // still rejected by the caller.
        return port == 0 && host.toString().equals("no-connected-server");
    }

    /**
     * Parses a string as a host port pair.
     * The host and port must be separated with a {@code :} character.
     * <p>
     * The port number is required.
     * This may give strange results if no {@code :} character appears in apparently ipv6 addresses. For unambiguous
     * results, the host port must be wrapped in square brackets ({@code [} and {@code ]} characters).
     *
     * @param hostPort The host port pair to parse.
     * @return The parsed host port pair.
     * @throws NumberFormatException    No host port pair could be parsed, or the port number could not be parsed.
     * @throws IllegalArgumentException The host port pair does not represent a valid host or IP address.
     */
    public static HostPort valueOf(String hostPort) throws NumberFormatException, IllegalArgumentException {
        return valueOf(hostPort, null);
    }

    /**
     * Parses a string as a host port pair.
     * The host and port must be separated with a {@code :} character.
     * <p>
     * The port number is optional. Provide a default value using {@code defaultPort}, or pass {@code null} to require
     * a port number.
     * This may give strange results if no {@code :} character appears in apparently ipv6 addresses.
     * For unambiguous results, the host port must be wrapped in square brackets ({@code [} and {@code ]} characters).
     *
     * @param hostPort    The host port pair to parse.
     * @param defaultPort The default port number to use (optional).
     * @return The parsed host port pair.
     * @throws IllegalArgumentException The host port pair does not represent a valid host or IP address.
     */
    public static HostPort valueOf(String hostPort, Integer defaultPort) throws IllegalArgumentException {
        // This is checked first because charAt(0) below would throw on an empty string.
        if (hostPort.isEmpty()) {
            throw new LocalizedIllegalArgumentException(CoreMessages.ERR_INVALID_HOST_PORT_EMPTY.get());
        }
        final int sepIndex = hostPort.lastIndexOf(':');
        // No port is present when the whole string is bracketed, e.g. "[::1]", or has no ':' at
        // all, e.g. "host1". Only a default port can complete such a string.
        if ((hostPort.charAt(0) == '[' && hostPort.charAt(hostPort.length() - 1) == ']') || sepIndex == -1) {
            if (defaultPort != null) {
                return new HostPort(hostPort, defaultPort);
            }
            throw new LocalizedIllegalArgumentException(CoreMessages.ERR_INVALID_HOST_PORT_NO_PORT.get(hostPort));
        }
        // A string such as ":389" has a port but no host.
        if (sepIndex == 0) {
            throw new LocalizedIllegalArgumentException(CoreMessages.ERR_INVALID_HOST_PORT_NO_HOST.get(hostPort));
        }
        // Another ':' before the separator outside of brackets denotes an unbracketed ipv6 address.
        if (hostPort.lastIndexOf(':', sepIndex - 1) != -1 && (hostPort.charAt(0) != '[' || hostPort.charAt(
            sepIndex - 1) != ']')) {
            // The whole string, e.g. "fe80::1", becomes the host. Its last group is never read as
            // a port.
            if (defaultPort != null) {
                return new HostPort(hostPort, defaultPort);
            }
            throw new LocalizedIllegalArgumentException(CoreMessages.ERR_INVALID_HOST_PORT_INVALID_IPV6.get(hostPort));
        }
        // From here the host is bracketed or a single ':' separates host and port. For example,
        // "[::1]:389" splits into "[::1]" and "389", and the brackets stay on the host string.
        final String host = hostPort.substring(0, sepIndex);
        final String portString = hostPort.substring(sepIndex + 1);
        try {
            // The default port is not applied here, so "host:" or "host:abc" fails even when
            // defaultPort is given. The constructor still checks the port range.
            return new HostPort(host, Integer.parseInt(portString));
        } catch (NumberFormatException e) {
            // An unparsable port, including an empty one, is reported as a missing port rather
            // than as a NumberFormatException.
            throw new LocalizedIllegalArgumentException(CoreMessages.ERR_INVALID_HOST_PORT_NO_PORT.get(hostPort));
        }
    }

    /**
     * Returns the host name.
     *
     * @return the host name.
     */
    public String getHostName() {
        return host.toString();
    }

    /**
     * Returns an {@link InetSocketAddress} from this ends.
     *
     * @return the corresponding {@link InetSocketAddress}.
     * @throws UnknownHostException if the IP address of the host could not be determined.
     */
    public InetSocketAddress toInetSocketAddress() throws UnknownHostException {
        return host.toInetSocketAddress(port);
    }

    @Override
    public String toString() {
        return toString(getHostName(), port);
    }

    /**
     * Returns a string representation of the host port pair, given a host and its port.
     * If the host is an ipv6 address (i.e. contains a {@code :} character), then the host will be surrounded with
     * square brackets ({@code [} and {@code ]} characters).
     *
     * @param host
     *            The host.
     * @param port
     *            The port.
     * @return the string representation of the host port pair.
     */
    public static String toString(String host, int port) {
        // Any ':' in the host adds brackets so that valueOf can split the result again. For
        // example, ("::1", 389) gives "[::1]:389".
        return host.contains(":") ? "[" + host + "]:" + port : host + ":" + port;
    }

    /**
     * Returns a string representation of the host port pair, given a socket address.
     *
     * @param address the socket address.
     * @return the string representation of the host port pair.
     */
    public static String toString(SocketAddress address) {
        // Only InetSocketAddress is supported; any other SocketAddress fails with
        // ClassCastException. getHostString does not trigger a reverse name lookup.
        InetSocketAddress inetAddress = (InetSocketAddress) address;
        return toString(inetAddress.getHostString(), inetAddress.getPort());
    }

    /**
     * Returns a list representation of a collection of host ports.
     *
     * @param hostPorts the collection of host ports.
     * @return a list representation of a collection of host ports.
     */
    public static String toString(Collection<HostPort> hostPorts) {
        return hostPorts.stream().map(HostPort::toString).collect(Collectors.joining(", "));
    }

    @Override
    public int compareTo(HostPort o) {
        int cmp = host.compareTo(o.host);
        // The subtraction cannot overflow because ports stay within 0 to 65535.
        return cmp != 0 ? cmp : port - o.port;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof HostPort)) {
            return false;
        }
        HostPort other = (HostPort) obj;
        return port == other.port && host.equals(other.host);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // equals and hashCode use the same two fields, so equal pairs hash alike. For a host hash
        // h and port 389 the result is 31 * (31 + h) + 389.
        result = prime * result + host.hashCode();
        result = prime * result + port;
        return result;
    }

}
