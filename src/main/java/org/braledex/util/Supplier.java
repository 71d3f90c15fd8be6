package org.braledex.util;

/**
 * A supplier of values which may throw a checked exception.
 *
 * @param <T>
 *            The type of the supplied values.
 * @param <E>
 *            The type of exception thrown.
 */
@FunctionalInterface
public interface Supplier<T, E extends Exception> {
    /**
     * Returns a value.
     *
     * @return The value.
     * @throws E
     *             If the value could not be supplied.
     */
    T get() throws E;
}
