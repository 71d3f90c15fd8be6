/*
 * Exercises a search result entry through the general Entry interface: adding with duplicate
 * reporting, attribute names that match regardless of case, options kept as separate attributes,
 * replace, merge, remove, rename and clear. A second test shows that equality and hash codes
 * ignore attribute order and the case of attribute names but do notice an added value. The helpers
 * turn strings into a value set and copy an iterable into a list, so contents and counts can be
 * compared.
 */
package org.braledex.opendj.ldap.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LinkedAttribute;
import org.junit.jupiter.api.Test;

class SearchResultEntryTest {

    /**
     * As the expected side of assertEquals, the set matches an attribute holding exactly these
     * values in any order.
     */
    private static Set<ByteString> values(final String... values) {
        final Set<ByteString> set = new HashSet<>();
        for (final String value : values) {
            set.add(ByteString.valueOfObject(value));
        }
        return set;
    }

    /**
     * Copies an Iterable into a list so that it can be counted.
     */
    private static List<Attribute> list(final Iterable<Attribute> attributes) {
        final List<Attribute> list = new ArrayList<>();
        attributes.forEach(list::add);
        return list;
    }

    @Test
    void attributesAreEditedThroughTheEntryApi() {
        final Entry entry = Responses.newSearchResultEntry(Dn.valueOf("uid=a,dc=example"))
                .addAttribute("cn", "a", "b")
                .addAttribute("cn;lang-fr", "c")
                .addAttribute("sn", "s");

        final List<ByteString> duplicates = new ArrayList<>();
        // "CN" matches the existing cn; b is already present, so only d is added, b is reported in
        // duplicates, and true means the entry changed.
        assertTrue(entry.addAttribute(new LinkedAttribute("CN", "b", "d"), duplicates));
        assertEquals(List.of(ByteString.valueOfObject("b")), duplicates);
        // An attribute with no values adds nothing, so the call returns false.
        assertFalse(entry.addAttribute(new LinkedAttribute("cn")));
        assertEquals(values("a", "b", "d"), entry.getAttribute("cn"));
        assertEquals(values("c"), entry.getAttribute("cn;lang-fr"));
        // A plain name also matches its option forms: "cn" finds cn and cn;lang-fr (2), while
        // "cn;lang-fr" finds only itself (1).
        assertEquals(2, list(entry.getAllAttributes("cn")).size());
        assertEquals(1, list(entry.getAllAttributes("cn;lang-fr")).size());
        assertTrue(entry.containsAttribute("cn", "a", "d"));
        // containsAttribute looks only at cn itself, so the lang-fr value c is not found.
        assertFalse(entry.containsAttribute("cn", "c"));

        entry.replaceAttribute("sn", "t");
        // The function gets the existing sn {t} and the added {u} and returns their union, which
        // becomes sn.
        entry.mergeAttribute(new LinkedAttribute("sn", "u"), (existing, added) -> {
            final LinkedAttribute merged = new LinkedAttribute(existing);
            merged.addAll(added);
            return merged;
        });
        assertEquals(values("t", "u"), entry.getAttribute("sn"));

        // Removing a value keeps the rest of cn; removing by name alone drops the whole attribute.
        entry.removeAttribute("cn", "a");
        assertEquals(values("b", "d"), entry.getAttribute("cn"));
        entry.removeAttribute("sn");
        assertNull(entry.getAttribute("sn"));
        // Two attributes are left: cn and cn;lang-fr.
        assertEquals(2, entry.getAttributeCount());

        entry.setName("uid=b,dc=example");
        assertEquals(Dn.valueOf("uid=b,dc=example"), entry.getName());
        // clearAttributes returns the entry, so the count is read from the same object.
        assertEquals(0, entry.clearAttributes().getAttributeCount());
    }

    @Test
    void entriesWithTheSameAttributesInAnotherOrderAreEqual() {
        final Entry entry = Responses.newSearchResultEntry(Dn.valueOf("uid=a,dc=example"))
                .addAttribute("cn", "a").addAttribute("sn", "s");
        final Entry sameEntry = Responses.newSearchResultEntry(Dn.valueOf("uid=a,dc=example"))
                .addAttribute("SN", "s").addAttribute("cn", "a");
        // "SN" and "sn" count as one name, and the order attributes were added in does not matter.
        assertEquals(entry, sameEntry);
        assertEquals(entry.hashCode(), sameEntry.hashCode());
        // addAttribute changes sameEntry and returns it, so the two entries now differ by cn value
        // b.
        assertFalse(entry.equals(sameEntry.addAttribute("cn", "b")));
    }
}
