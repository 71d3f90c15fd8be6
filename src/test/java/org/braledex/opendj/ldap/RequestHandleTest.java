/*
 * Checks that detaching a nested request handle cuts its link to the parent both ways: abandoning
 * the parent reaches only the child still linked, and cancelling the detached child leaves the
 * parent alone.
 */
package org.braledex.opendj.ldap;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RequestHandleTest {
    @Test
    void aDetachedNestedHandleIsNoLongerLinkedToItsParent() {
        final RequestHandle parent = RequestHandle.newRequestHandle();
        final RequestHandle linked = parent.newNestedRequestHandle();
        final RequestHandle detached = parent.newNestedRequestHandle();
        detached.detach();

        parent.abandon().subscribe();
        assertTrue(linked.isAbandoned());
        assertFalse(detached.isAbandoned());
        detached.cancel().subscribe();
        assertFalse(parent.isCancelled());
    }
}
