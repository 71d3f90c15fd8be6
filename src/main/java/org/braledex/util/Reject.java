package org.braledex.util;

/**
 * Common methods for rejecting invalid arguments and states.
 */
public final class Reject {

    /** Prevent instantiation. */
    private Reject() {
    }

    /**
     * Throws a {@code NullPointerException} if the provided object is {@code null}.
     *
     * @param object
     *            The object to test.
     * @throws NullPointerException
     *             If {@code object} was {@code null}.
     */
    public static void ifNull(final Object object) {
        if (object == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Throws a {@code NullPointerException} with the provided message if the provided object is {@code null}.
     *
     * @param object
     *            The object to test.
     * @param message
     *            The message of the exception.
     * @throws NullPointerException
     *             If {@code object} was {@code null}.
     */
    public static void ifNull(final Object object, final String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
    }

    /**
     * Throws an {@code IllegalArgumentException} with the provided message if the condition is {@code true}.
     *
     * @param condition
     *            The condition to test.
     * @param message
     *            The message of the exception.
     * @throws IllegalArgumentException
     *             If {@code condition} was {@code true}.
     */
    public static void ifTrue(final boolean condition, final String message) {
        if (condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Throws an {@code IllegalArgumentException} with the provided message unless the condition is {@code true}.
     *
     * @param condition
     *            The condition to test.
     * @param message
     *            The message of the exception.
     * @throws IllegalArgumentException
     *             If {@code condition} was {@code false}.
     */
    public static void unless(final boolean condition, final String message) {
        ifTrue(!condition, message);
    }

    /**
     * Throws an {@code IllegalStateException} with the provided message if the condition is {@code true}.
     *
     * @param condition
     *            The condition to test.
     * @param message
     *            The message of the exception.
     * @throws IllegalStateException
     *             If {@code condition} was {@code true}.
     */
    public static void rejectStateIfTrue(final boolean condition, final String message) {
        if (condition) {
            throw new IllegalStateException(message);
        }
    }
}
