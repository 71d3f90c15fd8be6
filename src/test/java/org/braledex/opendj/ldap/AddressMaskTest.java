/*
 * Checks AddressMask parsing and matching for single addresses, IPv4 and IPv6 prefixes and the "*"
 * wildcard, and checks that malformed masks are refused with LocalizedIllegalArgumentException.
 */
package org.braledex.opendj.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.InetAddress;
import java.util.List;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.junit.jupiter.api.Test;

class AddressMaskTest {
    @Test
    void masksMatchTheirAddresses() throws Exception {
        assertMatches("192.0.2.1", "192.0.2.1", true);
        assertMatches("192.0.2.1", "192.0.2.2", false);
        // A prefix that ends inside a byte: 172.16.0.0/12 covers 172.16.0.0 to 172.31.255.255.
        assertMatches("172.16.0.0/12", "172.31.255.255", true);
        // /12 keeps the first byte and the top four bits of the second. 16 and 31 both begin with
        // the bits 0001, but 32 begins with 0010, so it falls outside.
        assertMatches("172.16.0.0/12", "172.32.0.0", false);
        assertMatches("2001:db8::/32", "2001:db8:ffff::1", true);
        assertMatches("2001:db8::/32", "2001:db9::1", false);
        assertMatches("::1/128", "::1", true);
        // An IPv4 mask does not match an IPv6 address.
        assertMatches("0.0.0.0/0", "::1", false);
        // The wildcard matches addresses of both families.
        assertMatches("*", "::1", true);
        assertMatches("*", "10.0.0.1", true);
        // An empty mask list matches nothing.
        assertFalse(AddressMask.matchesAny(List.of(), InetAddress.getByName("10.0.0.1")));
    }

    @Test
    void invalidMasksAreRefused() {
        // Refused: a host name, prefixes past 32 and 128 bits, an IPv4 address with three parts,
        // and an empty prefix.
        for (final String mask : new String[] { "example.com", "10.0.0.0/33", "10.0.0/8", "::1/129", "10.0.0.0/" }) {
            assertThrows(LocalizedIllegalArgumentException.class, () -> AddressMask.valueOf(mask), mask);
        }
    }

    /**
     * Wraps the single mask in a list for matchesAny and names the mask and address pair in the
     * failure message.
     */
    private static void assertMatches(final String mask, final String address, final boolean expected)
            throws Exception {
        assertEquals(expected, AddressMask.matchesAny(List.of(AddressMask.valueOf(mask)),
                InetAddress.getByName(address)), mask + " / " + address);
    }
}
