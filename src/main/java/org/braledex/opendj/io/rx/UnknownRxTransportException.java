package org.braledex.opendj.io.rx;

/**
 * An unchecked exception that is raised when opening a transport whose name is not recognized.
 */
public final class UnknownRxTransportException extends RuntimeException {
    /**
     * Kept apart from the message so callers can read the name without parsing text.
     */
    private final String transportName;

    /**
     * Creates an unknown transport exception.
     *
     * @param transportName
     *            the name of the transport
     * @param message
     *            the exception message
     */
    UnknownRxTransportException(final String transportName, String message) {
        // The constructor is package-private, so only code in this package raises this exception.
        super(message);
        this.transportName = transportName;
    }

    /**
     * Returns the name of the unknown transport which initiated this exception.
     *
     * @return The name of the unknown transport which initiated this exception.
     */
    public String getUnknownRxTransportName() {
        return transportName;
    }
}
