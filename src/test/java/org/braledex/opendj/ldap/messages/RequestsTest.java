/*
 * Tests Requests helpers on request objects. Edits to a copy made by copyOfSearchRequest or
 * copyOfBindRequest (size limit, attributes, version, controls) leave the source unchanged, and
 * removing controls from a shallow copy leaves the source's controls in place. Persistent searches
 * are recognised by their control OID and cancels by their extended request type, and dnOfRequest
 * gives a request's target DN, or null when the name does not parse or the request has no name.
 */
package org.braledex.opendj.ldap.messages;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.controls.Control;
import org.braledex.opendj.ldap.controls.Controls;
import org.junit.jupiter.api.Test;

class RequestsTest {

    /**
     * Only the OID matters here, both for adding the control and for removing it later.
     */
    private static final Control CONTROL = Controls.newGenericControl("1.2.3", false, null);

    @Test
    void copiedRequestsAreIndependentOfTheOriginal() {
        final SearchRequest search = Requests.newSearchRequest("dc=example", SearchScope.WHOLE_SUBTREE)
                .addAttribute("cn");
        final SearchRequest searchCopy = Requests.copyOfSearchRequest(search).setSizeLimit(1).addAttribute("sn");
        searchCopy.addControl(CONTROL);
        // 0, the unlimited default, shows that the copy's size limit of 1 did not reach the
        // source.
        assertEquals(0, search.getSizeLimit());
        assertEquals(List.of("cn"), search.getAttributes());
        assertTrue(search.getControls().isEmpty());
        assertEquals(List.of("cn", "sn"), searchCopy.getAttributes());
        // Neither request sets a filter, so both hold equal default filters.
        assertEquals(search.getFilter(), searchCopy.getFilter());

        final BindRequest bind = Requests.newSimpleBindRequest("uid=a,dc=example", "secret".getBytes(UTF_8));
        final BindRequest bindCopy = Requests.copyOfBindRequest(bind).setVersion(2);
        bindCopy.addControl(CONTROL);
        // 3 is the version a new simple bind gets; setVersion(2) changed only the copy.
        assertEquals(3, bind.getVersion());
        assertTrue(bind.getControls().isEmpty());
        assertEquals("uid=a,dc=example", bindCopy.getName());
        assertArrayEquals("secret".getBytes(UTF_8), bindCopy.getSimplePassword());

        // Controls removed by OID from the shallow copy stay in searchCopy's own list.
        Requests.shallowCopyOfRequest(searchCopy).removeControls("1.2.3");
        assertEquals(List.of(CONTROL), searchCopy.getControls());
    }

    @Test
    void persistentSearchesAndCancelRequestsAreRecognised() {
        final SearchRequest search = Requests.newSearchRequest("dc=example", SearchScope.WHOLE_SUBTREE);
        assertFalse(Requests.isPersistentSearch(search));
        // The control's OID alone marks the search persistent; its null value is never decoded.
        search.addControl(Controls.newGenericControl("2.16.840.1.113730.3.4.3", true, null));
        assertTrue(Requests.isPersistentSearch(search));

        final CancelExtendedRequest cancel = Requests.newCancelExtendedRequest(5);
        assertTrue(Requests.isCancel(cancel));
        // The value is compared byte for byte, so any change in how the cancel ID is encoded fails
        // this assertion.
        assertEquals(ByteString.wrap(new byte[] { 0x30, 0x03, 0x02, 0x01, 0x05 }), cancel.getValue());
        assertFalse(Requests.isCancel(Requests.newStartTlsExtendedRequest(null)));
        // An abandon naming the same ID 5 is not a cancel; only the extended request counts.
        assertFalse(Requests.isCancel(Requests.newAbandonRequest(5)));
    }

    @Test
    void requestsTargetTheirDn() {
        assertEquals(Dn.valueOf("dc=example"),
                Requests.dnOfRequest(Requests.newSearchRequest("dc=example", SearchScope.BASE_OBJECT)));
        assertEquals(Dn.valueOf("uid=a,dc=example"),
                Requests.dnOfRequest(Requests.newSimpleBindRequest("uid=a,dc=example", new byte[0])));
        // A name that does not parse as a DN gives null instead of an exception.
        assertNull(Requests.dnOfRequest(Requests.newSimpleBindRequest("not a dn", new byte[0])));
        assertNull(Requests.dnOfRequest(Requests.newUnbindRequest()));
    }
}
