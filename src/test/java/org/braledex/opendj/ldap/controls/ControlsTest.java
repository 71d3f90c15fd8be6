/*
 * Checks that controls on a request can be read back through each control type's decoder, whether
 * they were added as typed controls or as generic ones that carry only an OID, a criticality and a
 * raw value. It also covers the absent case, where getControl returns null, and a malformed
 * affinity control that has no value and fails to decode.
 */
package org.braledex.opendj.ldap.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braledex.opendj.ldap.controls.AffinityControl;
import com.braledex.opendj.ldap.controls.PasswordQualityAdviceRequestControl;

import java.util.List;

import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Requests;
import org.junit.jupiter.api.Test;

class ControlsTest {

    /**
     * The same bytes serve as the value that is set and the value expected back.
     */
    private static final ByteString AFFINITY = ByteString.valueOfObject("user-42");

    @Test
    void controlsAddedToARequestAreFoundWithTheirDecoders() throws DecodeException {
        final Request request = Requests.newSearchRequest("dc=example", SearchScope.BASE_OBJECT)
                .addControl(AffinityControl.newControl(AFFINITY, false))
                .addControl(PasswordQualityAdviceRequestControl.newControl(true));
        assertEquals(AFFINITY, request.getControl(AffinityControl.DECODER).getAffinityValue());
        assertTrue(request.getControl(PasswordQualityAdviceRequestControl.DECODER).isCritical());
        // A request with no controls gives null rather than throwing.
        assertNull(Requests.newUnbindRequest().getControl(AffinityControl.DECODER));
    }

    @Test
    void receivedControlsAreDecoded() throws DecodeException {
        final Request request = Requests.newUnbindRequest().addControls(List.of(
                Controls.newGenericControl(AffinityControl.OID, true, AFFINITY),
                Controls.newGenericControl(PasswordQualityAdviceRequestControl.OID, false, null)));
        final AffinityControl affinity = request.getControl(AffinityControl.DECODER);
        assertEquals(AFFINITY, affinity.getAffinityValue());
        assertTrue(affinity.isCritical());
        // Decoding a valueless, non-critical advice control gives back the very instance that
        // newControl(false) returns, so the decoder and the factory share that object.
        assertSame(PasswordQualityAdviceRequestControl.newControl(false),
                request.getControl(PasswordQualityAdviceRequestControl.DECODER));

        final Request withoutValue = Requests.newUnbindRequest()
                .addControl(Controls.newGenericControl(AffinityControl.OID, false, null));
        // The affinity decoder needs a value, so a generic control with a null value makes
        // getControl throw DecodeException instead of returning null.
        assertThrows(DecodeException.class, () -> withoutValue.getControl(AffinityControl.DECODER));
    }
}
