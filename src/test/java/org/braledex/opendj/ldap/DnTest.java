/*
 * Checks DN parsing, printing and comparison: escapes in values, multi-valued RDNs, tolerance of
 * spacing and case when comparing, leaf-first navigation to parents, and rejection of malformed
 * strings.
 */
package org.braledex.opendj.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.junit.jupiter.api.Test;

class DnTest {

    @Test
    void parsesAndPrintsWithEscapes() {
        // An escaped comma stays in the value, and + joins two attributes in one RDN. Spaces
        // around = and commas are dropped, hex pairs become characters, and the leading # and
        // trailing space are kept through escaping.
        final Dn dn = Dn.valueOf("cn=Doe\\, John+uid=jd , o = A\\2bB\\C3\\A9 ,dc=\\#1\\ ");
        assertEquals("Doe, John", dn.iterator().next().getAttributeValue(0));
        // The printed form drops the extra spaces and shows "+" with a backslash escape instead of
        // its hex form. It still escapes the comma, the leading # and the trailing space, so the
        // output parses back to an equal DN.
        assertEquals("cn=Doe\\, John+uid=jd,o=A\\+B\u00e9,dc=\\#1\\ ", dn.toString());
        assertEquals(dn, Dn.valueOf(dn.toString()));
        assertEquals(Dn.valueOf("cn=Hi,dc=example"), Dn.valueOf("cn=#04024869 ,dc=example"));
    }

    @Test
    void dnsDifferingOnlyInCaseAndSpacingAreEqual() {
        final Dn dn = Dn.valueOf("cn=John  Doe+uid=jd,o=Example");
        final Dn other = Dn.valueOf(" UID = JD + CN=john doe ,  O=EXAMPLE ");
        // The DNs are equal despite attribute order within the RDN, case, a doubled space and
        // surrounding spaces, and their hash codes agree as equals requires.
        assertEquals(dn, other);
        assertEquals(dn.hashCode(), other.hashCode());

        assertNotEquals(dn, Dn.valueOf("cn=John Doe,o=Example"));
        // An escaped + is part of the value, not an RDN separator, so the two DNs differ.
        assertNotEquals(Dn.valueOf("cn=a+sn=b"), Dn.valueOf("cn=a\\+sn=b"));
    }

    @Test
    void navigatesLeafFirst() {
        final Dn dn = Dn.valueOf("uid=a,ou=p,dc=ex");
        assertEquals(3, dn.size());
        final List<String> rdns = new ArrayList<>();
        // Iteration walks the RDNs from the leaf up to the root.
        dn.forEach(rdn -> rdns.add(rdn.toString()));
        assertEquals(List.of("uid=a", "ou=p", "dc=ex"), rdns);

        assertEquals(Dn.valueOf("ou=p,dc=ex"), dn.parent());
        // parent(n) drops n RDNs. parent(0) returns this same instance, and dropping all three
        // RDNs gives an empty DN.
        assertSame(dn, dn.parent(0));
        assertEquals(Dn.valueOf("dc=ex"), dn.parent(2));
        assertTrue(dn.parent(3).isEmpty());
        assertEquals(Dn.emptyDn(), Dn.valueOf("dc=ex").parent());
    }

    @Test
    void malformedDnsAreRefused() {
        // Refused: a missing = or type, a trailing or doubled comma, a type starting with a digit,
        // an escape with nothing or a single hex digit after it, and the invalid hex and # forms
        // that follow.
        for (final String dn : List.of("cn", "cn=a,", "=a", "1cn=a", "cn=a,,o=b", "cn=a\\", "cn=\\4", "cn=\\ff",
                "cn=#04", "cn=#0402486900")) {
            assertThrows(LocalizedIllegalArgumentException.class, () -> Dn.valueOf(dn), dn);
        }
    }
}
