/*
 * Checks the static factories of LdapException: which subclass each result code produces, how the
 * message is formatted, and how other throwables are wrapped. It also checks how ResultCode
 * classifies codes as transient or client-side, and which Result codes count as success.
 */
package org.braledex.opendj.ldap;

import static org.braledex.opendj.ldap.LdapException.newLdapClientException;
import static org.braledex.opendj.ldap.LdapException.newLdapException;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.braledex.opendj.ldap.messages.Responses;
import org.braledex.opendj.ldap.messages.Result;
import org.junit.jupiter.api.Test;

class LdapExceptionTest {

    @Test
    void exceptionKeepsItsResultAndHasTheSubclassOfItsCode() {
        final Result result = Responses.newResult(ResultCode.NO_SUCH_OBJECT).setDiagnosticMessage("missing");
        final LdapException exception = newLdapException(result);
        assertInstanceOf(EntryNotFoundException.class, exception);
        assertSame(result, exception.getResult());
        // The message has the form name(code): diagnostic.
        assertEquals("noSuchObject(32): missing", exception.getMessage());

        assertInstanceOf(ConnectionException.class, newLdapException(ResultCode.CLIENT_SIDE_CONNECT_ERROR));
        assertInstanceOf(ConnectionException.class, newLdapException(ResultCode.CLIENT_SIDE_SERVER_DOWN));
        assertInstanceOf(TimeoutResultException.class, newLdapException(ResultCode.CLIENT_SIDE_TIMEOUT, "late"));
        assertInstanceOf(CancelledResultException.class, newLdapException(ResultCode.CANCELLED));
        assertInstanceOf(CancelledResultException.class, newLdapException(ResultCode.CLIENT_SIDE_USER_CANCELLED));
        // BUSY has no dedicated subclass, so the factory returns the base LdapException carrying
        // that code.
        final LdapException busy = newLdapException(ResultCode.BUSY, "try later", null);
        assertSame(LdapException.class, busy.getClass());
        assertEquals(ResultCode.BUSY, busy.getResultCode());
    }

    @Test
    void otherErrorsAreWrapped() {
        final LdapException ldapException = newLdapException(ResultCode.CLIENT_SIDE_TIMEOUT);
        // Passing an existing LdapException returns the same instance, with no wrapping layer.
        assertSame(ldapException, newLdapException(ldapException));
        assertSame(ldapException, newLdapClientException(ldapException));

        final IOException ioException = new IOException("reset");
        // An IOException counts as a lost connection: it becomes a ConnectionException with
        // CLIENT_SIDE_SERVER_DOWN and keeps the IOException as its cause.
        final LdapException connectionLost = newLdapException(ioException);
        assertInstanceOf(ConnectionException.class, connectionLost);
        assertEquals(ResultCode.CLIENT_SIDE_SERVER_DOWN, connectionLost.getResultCode());
        assertSame(ioException, connectionLost.getCause());

        final IllegalStateException bug = new IllegalStateException("bug");
        // Any other throwable becomes OTHER through newLdapException and CLIENT_SIDE_LOCAL_ERROR
        // through newLdapClientException. In both cases the throwable is kept as the cause, and
        // its message becomes the diagnostic.
        assertEquals(ResultCode.OTHER, newLdapException(bug).getResultCode());
        assertSame(bug, newLdapException(bug).getCause());
        assertEquals("bug", newLdapException(bug).getResult().getDiagnosticMessage());
        assertEquals(ResultCode.CLIENT_SIDE_LOCAL_ERROR, newLdapClientException(bug).getResultCode());
    }

    @Test
    void resultCodesAndResultsAreClassified() {
        assertSame(ResultCode.NO_SUCH_OBJECT, ResultCode.valueOf(32));
        // An unregistered code such as 4711 still yields a ResultCode that keeps its integer
        // value.
        assertEquals(4711, ResultCode.valueOf(4711).intValue());
        // A connect error is both transient and client-side, while UNAVAILABLE is transient but
        // comes from the server. A decoding error and NO_SUCH_OBJECT are not transient.
        assertTrue(ResultCode.CLIENT_SIDE_CONNECT_ERROR.isTransientError());
        assertTrue(ResultCode.CLIENT_SIDE_CONNECT_ERROR.isClientError());
        assertTrue(ResultCode.UNAVAILABLE.isTransientError());
        assertFalse(ResultCode.UNAVAILABLE.isClientError());
        assertFalse(ResultCode.CLIENT_SIDE_DECODING_ERROR.isTransientError());
        assertFalse(ResultCode.NO_SUCH_OBJECT.isTransientError());

        // isSuccess is true for non-error outcomes such as a SASL bind in progress or a false
        // comparison, not only for SUCCESS.
        assertTrue(Responses.newBindResult(ResultCode.SASL_BIND_IN_PROGRESS).isSuccess());
        assertTrue(Responses.newResult(ResultCode.COMPARE_FALSE).isSuccess());
        assertFalse(Responses.newResult(ResultCode.INVALID_CREDENTIALS).isSuccess());
    }
}
