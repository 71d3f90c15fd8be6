/*
 * Checks that LinkedAttribute keeps values in insertion order without duplicates, turns plain
 * objects into ByteString values, reports values that removeAll could not find, and compares
 * attribute descriptions without regard to case.
 */
package org.braledex.opendj.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class LinkedAttributeTest {

    private static final ByteString A = ByteString.valueOfObject("a");
    private static final ByteString B = ByteString.valueOfObject("b");
    private static final ByteString C = ByteString.valueOfObject("c");

    @Test
    void valuesKeepSetSemantics() {
        // The constructor mixes strings, a ByteString and an int. A equals "a", so it is dropped
        // as a duplicate, which leaves a, b and 389.
        final LinkedAttribute attribute = new LinkedAttribute("cn", "a", A, "b", 389);
        assertEquals(List.of(A, B, ByteString.valueOfObject("389")), new ArrayList<>(attribute));
        assertFalse(attribute.add(B));

        final List<ByteString> missing = new ArrayList<>();
        // Returns true because b was removed. The absent value c is added to missing.
        assertTrue(attribute.removeAll(new LinkedAttribute("cn", "b", "c"), missing));
        assertEquals(List.of(C), missing);
        // A null collector is accepted, and the call returns false when nothing was removed.
        assertFalse(attribute.removeAll(Set.of(C), null));
        assertEquals(List.of(A, ByteString.valueOfObject("389")), new ArrayList<>(attribute));
    }

    @Test
    void equalAttributesHaveMatchingDescriptions() {
        // Descriptions differing only in case make equal attributes; a different attribute name
        // makes them unequal.
        assertEquals(new LinkedAttribute("cn", "a"), new LinkedAttribute("CN", "a"));
        assertNotEquals(new LinkedAttribute("cn", "a"), new LinkedAttribute("sn", "a"));
    }
}
