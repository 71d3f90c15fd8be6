/*
 * Checks that attribute descriptions compare names without regard to case and compare options as
 * an unordered, case-insensitive set. A description with an extra option is a subtype of the one
 * without it, but not the reverse.
 */
package org.braledex.opendj.ldap;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AttributeDescriptionTest {

    @Test
    void subTypesHaveMoreOptionsAndNamesMatchWithoutCase() {
        final AttributeDescription cnFr = AttributeDescription.valueOf("cn;lang-fr");
        final AttributeDescription cn = AttributeDescription.valueOf("CN");
        assertTrue(cnFr.isSubTypeOf(cn));
        assertFalse(cn.isSubTypeOf(cnFr));
        assertFalse(cnFr.matches(cn));
        assertTrue(AttributeDescription.valueOf("ds-cfg-Listen-Port;B;a")
                .matches(AttributeDescription.valueOf("DS-CFG-LISTEN-PORT;a;b")));
        assertFalse(cn.isSubTypeOf(AttributeDescription.valueOf("sn")));
    }
}
