/*
 * Checks that host-port strings parse into a host name and port and print back in the same form,
 * bracketed IPv6 included, and that malformed strings or out-of-range ports raise a localized
 * exception.
 */
package com.braledex.opendj.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.braledex.opendj.ldap.CoreMessages;

import java.util.List;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.junit.jupiter.api.Test;

class HostPortTest {

    @Test
    void parsesAndPrintsHostPorts() {
        final HostPort hostPort = HostPort.valueOf("ldap.example.com:1389");
        assertEquals("ldap.example.com", hostPort.getHostName());
        assertEquals(1389, hostPort.port());
        assertEquals("ldap.example.com:1389", hostPort.toString());

        // Brackets keep the IPv6 colons apart from the port separator; they are dropped from the
        // host name and restored by toString.
        final HostPort ipv6 = HostPort.valueOf("[::1]:389");
        assertEquals("::1", ipv6.getHostName());
        assertEquals("[::1]:389", ipv6.toString());
        assertEquals(ipv6, HostPort.valueOf(ipv6.toString()));

        // Host names compare without case.
        assertEquals(new HostPort("host1", 636), HostPort.valueOf("HOST1", 636));
    }

    @Test
    void refusesInvalidHostPorts() {
        final LocalizedIllegalArgumentException e =
                assertThrows(LocalizedIllegalArgumentException.class, () -> HostPort.valueOf("host:70000"));
        // The message names the bad port and the allowed range 1 to 65535.
        assertEquals(CoreMessages.ERR_HOST_PORT_INVALID_PORT.get(70000, 1, 65535).toString(), e.getMessage());
        for (final String hostPort : List.of("host", ":389", "[]:389", "[not-an-ipv6]:389", "bad host!:389")) {
            assertThrows(LocalizedIllegalArgumentException.class, () -> HostPort.valueOf(hostPort), hostPort);
        }
    }
}
