package org.braledex.opendj.ldap;

import java.io.IOException;

import org.braledex.opendj.ldap.messages.Responses;
import org.braledex.opendj.ldap.messages.Result;

/**
 * Thrown when an LDAP operation fails. It carries the result of the operation, and its class tells
 * the kind of failure: {@link ConnectionException}, {@link TimeoutResultException},
 * {@link CancelledResultException} or {@link EntryNotFoundException}.
 */
public class LdapException extends Exception {
    private static final long serialVersionUID = 1L;

    private final transient Result result;

    LdapException(final Result result) {
        super(messageOf(result), result.getCause());
        this.result = result;
    }

    private static String messageOf(final Result result) {
        final String diagnosticMessage = result.getDiagnosticMessage();
        return diagnosticMessage.isEmpty()
                ? result.getResultCode().toString()
                : result.getResultCode() + ": " + diagnosticMessage;
    }

    /**
     * Returns a new exception carrying the provided result, of the subclass of its result code.
     *
     * @param result
     *            The failed result, which the exception keeps as it is.
     * @return The new exception.
     */
    public static LdapException newLdapException(final Result result) {
        final ResultCode resultCode = result.getResultCode();
        if (resultCode.equals(ResultCode.CLIENT_SIDE_SERVER_DOWN)
                || resultCode.equals(ResultCode.CLIENT_SIDE_CONNECT_ERROR)) {
            return new ConnectionException(result);
        } else if (resultCode.equals(ResultCode.CLIENT_SIDE_TIMEOUT)) {
            return new TimeoutResultException(result);
        } else if (resultCode.equals(ResultCode.CANCELLED)
                || resultCode.equals(ResultCode.CLIENT_SIDE_USER_CANCELLED)) {
            return new CancelledResultException(result);
        } else if (resultCode.equals(ResultCode.NO_SUCH_OBJECT)) {
            return new EntryNotFoundException(result);
        }
        return new LdapException(result);
    }

    /**
     * Returns a new exception with the provided result code.
     *
     * @param resultCode
     *            The result code.
     * @return The new exception.
     */
    public static LdapException newLdapException(final ResultCode resultCode) {
        return newLdapException(resultCode, null, null);
    }

    /**
     * Returns a new exception with the provided result code and diagnostic message.
     *
     * @param resultCode
     *            The result code.
     * @param diagnosticMessage
     *            The diagnostic message, or {@code null}.
     * @return The new exception.
     */
    public static LdapException newLdapException(final ResultCode resultCode, final CharSequence diagnosticMessage) {
        return newLdapException(resultCode, diagnosticMessage, null);
    }

    /**
     * Returns a new exception with the provided result code and cause. The diagnostic message is
     * the message of the cause.
     *
     * @param resultCode
     *            The result code.
     * @param cause
     *            The cause, or {@code null}.
     * @return The new exception.
     */
    public static LdapException newLdapException(final ResultCode resultCode, final Throwable cause) {
        return newLdapException(resultCode, cause != null ? cause.getMessage() : null, cause);
    }

    /**
     * Returns a new exception with the provided result code, diagnostic message and cause.
     *
     * @param resultCode
     *            The result code.
     * @param diagnosticMessage
     *            The diagnostic message, or {@code null}.
     * @param cause
     *            The cause, or {@code null}.
     * @return The new exception.
     */
    public static LdapException newLdapException(final ResultCode resultCode, final CharSequence diagnosticMessage,
            final Throwable cause) {
        return newLdapException(Responses.newResult(resultCode)
                .setDiagnosticMessage(diagnosticMessage)
                .setCause(cause));
    }

    /**
     * Returns the provided error as an LDAP exception. An LDAP exception is returned unchanged, an
     * I/O failure becomes a {@link ConnectionException} with the client-side server down code, and
     * any other error gets the other result code.
     *
     * @param error
     *            The error.
     * @return The LDAP exception.
     */
    public static LdapException newLdapException(final Throwable error) {
        return newLdapException(error, ResultCode.OTHER);
    }

    /**
     * Returns the provided error as an LDAP exception, as {@link #newLdapException(Throwable)}
     * does, except that an error which is neither an LDAP exception nor an I/O failure gets the
     * client-side local error code.
     *
     * @param error
     *            The error.
     * @return The LDAP exception.
     */
    public static LdapException newLdapClientException(final Throwable error) {
        return newLdapException(error, ResultCode.CLIENT_SIDE_LOCAL_ERROR);
    }

    private static LdapException newLdapException(final Throwable error, final ResultCode otherErrorsResultCode) {
        if (error instanceof LdapException) {
            return (LdapException) error;
        } else if (error instanceof IOException) {
            return newLdapException(ResultCode.CLIENT_SIDE_SERVER_DOWN, error);
        }
        return newLdapException(otherErrorsResultCode, error);
    }

    /**
     * Returns the result of the failed operation.
     *
     * @return The result of the failed operation.
     */
    public final Result getResult() {
        return result;
    }

    /**
     * Returns the result code of the failed operation.
     *
     * @return The result code of the failed operation.
     */
    public final ResultCode getResultCode() {
        return result.getResultCode();
    }
}
