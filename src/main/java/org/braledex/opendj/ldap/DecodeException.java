package org.braledex.opendj.ldap;

import java.io.IOException;

import org.braledex.i18n.LocalizableMessage;

/**
 * Thrown when data cannot be decoded. A fatal error means that the rest of the input cannot be decoded either.
 */
public final class DecodeException extends IOException {
    private static final long serialVersionUID = 1L;

    private final boolean isFatal;

    private DecodeException(final LocalizableMessage message, final boolean isFatal, final Throwable cause) {
        super(message.toString(), cause);
        this.isFatal = isFatal;
    }

    /**
     * Returns a new non-fatal decode exception with the provided message.
     *
     * @param message
     *            The message that explains the problem that occurred.
     * @return The new non-fatal decode exception.
     */
    public static DecodeException error(final LocalizableMessage message) {
        return new DecodeException(message, false, null);
    }

    /**
     * Returns a new non-fatal decode exception with the provided message and cause.
     *
     * @param message
     *            The message that explains the problem that occurred.
     * @param cause
     *            The underlying cause of this exception.
     * @return The new non-fatal decode exception.
     */
    public static DecodeException error(final LocalizableMessage message, final Throwable cause) {
        return new DecodeException(message, false, cause);
    }

    /**
     * Returns a new fatal decode exception with the provided message.
     *
     * @param message
     *            The message that explains the problem that occurred.
     * @return The new fatal decode exception.
     */
    public static DecodeException fatalError(final LocalizableMessage message) {
        return new DecodeException(message, true, null);
    }

    /**
     * Returns {@code true} if the rest of the input cannot be decoded either.
     *
     * @return {@code true} if this error is fatal.
     */
    public boolean isFatal() {
        return isFatal;
    }
}
