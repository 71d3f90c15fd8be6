package org.braledex.i18n;

/**
 * An {@code IllegalArgumentException} whose message is a {@link LocalizableMessage}.
 */
public class LocalizedIllegalArgumentException extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    /**
     * Creates a new exception with the provided message.
     *
     * @param message
     *            The message of the exception.
     */
    public LocalizedIllegalArgumentException(final LocalizableMessage message) {
        super(message.toString());
    }
}
