package org.braledex.util;

/**
 * A consumer of values which may throw a checked exception.
 *
 * @param <T>
 *            The type of the consumed values.
 * @param <E>
 *            The type of exception thrown.
 */
@FunctionalInterface
public interface Consumer<T, E extends Exception> {
    /**
     * Consumes a value.
     *
     * @param value
     *            The value.
     * @throws E
     *             If the value could not be consumed.
     */
    void accept(T value) throws E;
}
