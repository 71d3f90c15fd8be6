/*
 * Checks the AttributeParser conversions reached through Entry.parseAttribute: integers, booleans,
 * strings, DNs and sets, with or without a mapping function, and what an absent attribute yields.
 * Attributes are found by name without regard to case, and a value that is not a boolean is
 * refused.
 */
package org.braledex.opendj.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.junit.jupiter.api.Test;

class AttributeParserTest {

    /** A read-only entry holding the provided attributes. */
    private static Entry entry(final Attribute... attributes) {
        // The anonymous class supplies only the attribute list, its count and a null name.
        // parseAttribute is called on it, so it must come from the Entry interface.
        return new Entry() {
            @Override
            public Iterable<Attribute> getAllAttributes() {
                return List.of(attributes);
            }

            @Override
            public int getAttributeCount() {
                return attributes.length;
            }

            @Override
            public Dn getName() {
                return null;
            }
        };
    }

    @Test
    void valuesConvertAndAbsentAttributesGiveTheDefault() {
        final Entry entry = entry(new LinkedAttribute("ldapPort", "389"),
                new LinkedAttribute("ldapEnabled", "TRUE"), new LinkedAttribute("startTLSEnabled", "false"),
                new LinkedAttribute("hostname", "h1", "h2"),
                new LinkedAttribute("ds-cfg-base-dn", "dc=example,dc=com"));
        // Found despite the different case of the name.
        assertEquals(389, entry.parseAttribute("LDAPPORT").asInteger());
        // "TRUE" in capitals parses as true, so the default of false is not used.
        assertTrue(entry.parseAttribute("ldapenabled").asBoolean(false));
        assertFalse(entry.parseAttribute("startTLSEnabled").asBoolean(true));
        // asString takes the first value of a multi-valued attribute.
        assertEquals("h1", entry.parseAttribute("hostname").asString());
        assertEquals(2, entry.parseAttribute("hostname").asString(String::length));
        // The set keeps the order of the values, so copying it to a list gives h1 and then h2.
        assertEquals(List.of("h1", "h2"), List.copyOf(entry.parseAttribute("hostname").asSetOfString()));
        // Both values map to length 2, so the set holds a single element.
        assertEquals(Set.of(2), entry.parseAttribute("hostname").asSetOfString(String::length));
        assertEquals(Dn.valueOf("dc=example,dc=com"), entry.parseAttribute("ds-cfg-base-dn").asDn());

        // There is no ldapsPort attribute: the scalar conversions give null, the sets are empty,
        // and asBoolean returns its default.
        final AttributeParser absent = entry.parseAttribute("ldapsPort");
        assertNull(absent.asInteger());
        assertNull(absent.asString());
        assertNull(absent.asString(String::length));
        assertNull(absent.asDn());
        assertTrue(absent.asBoolean(true));
        assertEquals(Set.of(), absent.asSetOfString());
        assertEquals(Set.of(), absent.asSetOfString(String::length));
    }

    @Test
    void aValueWhichIsNotABooleanIsRefused() {
        // "yes" is refused even though a default is supplied; the default covers only an absent
        // attribute.
        assertThrows(LocalizedIllegalArgumentException.class,
                () -> AttributeParser.parseAttribute(new LinkedAttribute("ldapEnabled", "yes")).asBoolean(false));
    }
}
