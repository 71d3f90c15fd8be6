package org.braledex.opendj.ldap;

import static com.braledex.opendj.ldap.CoreMessages.ERR_ADDRESS_MASK_INVALID;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collection;

import org.braledex.i18n.LocalizedIllegalArgumentException;

/**
 * A mask matching IP addresses: a single IPv4 or IPv6 address, an address with a CIDR prefix
 * length such as {@code 10.0.0.0/8} or {@code ::1/128}, or {@code *} matching every address.
 */
public final class AddressMask {
    /** The network address, or {@code null} for {@code *}. */
    private final byte[] network;
    /** The number of leading bits of {@link #network} that an address must share. */
    private final int prefixLength;

    private AddressMask(final byte[] network, final int prefixLength) {
        this.network = network;
        this.prefixLength = prefixLength;
    }

    /**
     * Returns the address mask described by the provided string. No host name is looked up.
     *
     * @param mask
     *            An IPv4 or IPv6 address, an address followed by {@code /} and a prefix length, or
     *            {@code *}.
     * @return The address mask.
     * @throws LocalizedIllegalArgumentException
     *             If {@code mask} is not a valid address mask.
     */
    public static AddressMask valueOf(final String mask) {
        if (mask.equals("*")) {
            return new AddressMask(null, 0);
        }
        final int slash = mask.indexOf('/');
        try {
            final byte[] network = parseIpAddress(slash < 0 ? mask : mask.substring(0, slash)).getAddress();
            final int maxLength = network.length * 8;
            if (slash < 0) {
                return new AddressMask(network, maxLength);
            }
            final String prefix = mask.substring(slash + 1);
            if (prefix.matches("\\d{1,3}") && Integer.parseInt(prefix) <= maxLength) {
                return new AddressMask(network, Integer.parseInt(prefix));
            }
        } catch (final UnknownHostException e) {
            // Reported below.
        }
        throw new LocalizedIllegalArgumentException(ERR_ADDRESS_MASK_INVALID.get(mask));
    }

    /**
     * Returns {@code true} if any of the provided masks matches the provided address.
     *
     * @param masks
     *            The masks, possibly empty.
     * @param address
     *            The address to match.
     * @return {@code true} if any of the masks matches the address.
     */
    public static boolean matchesAny(final Collection<AddressMask> masks, final InetAddress address) {
        for (final AddressMask mask : masks) {
            if (mask.matches(address)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(final InetAddress address) {
        if (network == null) {
            return true;
        }
        final byte[] bytes = address.getAddress();
        // An IPv4 mask never matches an IPv6 address, nor the reverse.
        if (bytes.length != network.length) {
            return false;
        }
        int i = 0;
        int bits = prefixLength;
        for (; bits >= 8; i++, bits -= 8) {
            if (bytes[i] != network[i]) {
                return false;
            }
        }
        // Only the first bits of the last, partly masked byte are compared.
        return bits == 0 || ((bytes[i] ^ network[i]) & (0xff00 >> bits) & 0xff) == 0;
    }

    /** Parses an IPv4 or IPv6 literal, never looking up a name. */
    private static InetAddress parseIpAddress(final String address) throws UnknownHostException {
        if (address.indexOf(':') >= 0) {
            // With a colon and a hex digit or colon first, InetAddress parses an IPv6 literal or
            // fails, without a name lookup.
            if (Character.digit(address.charAt(0), 16) >= 0 || address.charAt(0) == ':') {
                return InetAddress.getByName(address);
            }
        } else {
            final String[] parts = address.split("\\.", -1);
            if (parts.length == 4) {
                final byte[] bytes = new byte[4];
                for (int i = 0; i < 4; i++) {
                    if (!parts[i].matches("\\d{1,3}") || Integer.parseInt(parts[i]) > 255) {
                        throw new UnknownHostException(address);
                    }
                    bytes[i] = (byte) Integer.parseInt(parts[i]);
                }
                return InetAddress.getByAddress(bytes);
            }
        }
        throw new UnknownHostException(address);
    }
}
