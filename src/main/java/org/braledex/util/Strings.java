package org.braledex.util;

/**
 * Methods for building strings.
 */
public final class Strings {

    /** Prevent instantiation. */
    private Strings() {
    }

    /**
     * Appends the string form of each value to the provided builder, separated by the provided separator.
     *
     * @param builder
     *            The builder to append to.
     * @param separator
     *            The separator between two values.
     * @param values
     *            The values to append.
     * @return The provided builder.
     */
    public static StringBuilder joinAsString(final StringBuilder builder, final String separator,
            final Iterable<?> values) {
        String prefix = "";
        for (final Object value : values) {
            builder.append(prefix).append(value);
            prefix = separator;
        }
        return builder;
    }
}
