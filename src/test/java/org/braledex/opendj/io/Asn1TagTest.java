/*
 * Checks that tags made with the fluent builder report their class, constructed flag and number,
 * that toString prints the builder chain that made them, and that number refuses values too large.
 */
package org.braledex.opendj.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class Asn1TagTest {

    @Test
    void tagsReportTheirClassConstructedFlagAndNumber() {
        final Asn1Tag bindRequest = Asn1Tag.valueOf(Asn1Tag.application().constructed().number(0));
        assertEquals(Asn1Tag.Class.APPLICATION, bindRequest.getTagClass());
        assertTrue(bindRequest.isConstructed());
        assertEquals(0, bindRequest.getTagNumber());
        assertEquals("application().constructed().number(0)", bindRequest.toString());

        final Asn1Tag context = Asn1Tag.valueOf(Asn1Tag.contextSpecific().number(7));
        assertEquals(Asn1Tag.Class.CONTEXT_SPECIFIC, context.getTagClass());
        assertFalse(context.isConstructed());

        assertEquals(Asn1Tag.Class.PRIVATE, Asn1Tag.valueOf(Asn1Tag.privateTag().number(1)).getTagClass());
        // UNIVERSAL_SEQUENCE_TYPE is a plain constant, yet valueOf still finds its universal
        // class.
        assertEquals(Asn1Tag.Class.UNIVERSAL, Asn1Tag.valueOf(Asn1Tag.UNIVERSAL_SEQUENCE_TYPE).getTagClass());

        // 200 is too large for number, so numberMultiByte builds it; the tag keeps its number and
        // prints that call.
        final Asn1Tag multiByte = Asn1Tag.valueOf(Asn1Tag.contextSpecific().numberMultiByte(200));
        assertEquals(Asn1Tag.Class.CONTEXT_SPECIFIC, multiByte.getTagClass());
        assertEquals(200, multiByte.getTagNumber());
        assertEquals("contextSpecific().numberMultiByte(200)", multiByte.toString());
    }

    @Test
    void refusesNumbersOutOfRange() {
        // number refuses 31; larger tag numbers go through numberMultiByte as above.
        assertThrows(IllegalArgumentException.class, () -> Asn1Tag.application().number(31));
    }
}
