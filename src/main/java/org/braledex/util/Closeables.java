package org.braledex.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;

/**
 * Methods for closing resources.
 */
public final class Closeables {

    /** Prevent instantiation. */
    private Closeables() {
    }

    /**
     * Closes the provided resources, ignoring {@code null} ones and any {@code IOException} thrown while closing.
     *
     * @param resources
     *            The resources to close.
     */
    public static void closeSilently(final Closeable... resources) {
        closeSilently(Arrays.asList(resources));
    }

    /**
     * Closes the provided resources, ignoring {@code null} ones and any {@code IOException} thrown while closing.
     *
     * @param resources
     *            The resources to close.
     */
    public static void closeSilently(final Iterable<? extends Closeable> resources) {
        for (final Closeable resource : resources) {
            try {
                if (resource != null) {
                    resource.close();
                }
            } catch (final IOException ignored) {
                // Closed silently.
            }
        }
    }
}
