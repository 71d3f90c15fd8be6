package org.braledex.util;

/**
 * A configuration option whose value is held in an {@link Options} object. Options are compared by identity.
 *
 * @param <T>
 *            The type of the option's value.
 */
public final class Option<T> {
    private final T defaultValue;

    private Option(final T defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Creates a new option of the provided type with the provided default value.
     *
     * @param <T>
     *            The type of the option's value.
     * @param type
     *            The type of the option's value, which may be a raw type.
     * @param defaultValue
     *            The default value of the option, which may be {@code null}.
     * @return The new option.
     */
    public static <T> Option<T> of(final Class<?> type, final T defaultValue) {
        return new Option<>(defaultValue);
    }

    /**
     * Creates a new option with the provided default value.
     *
     * @param <T>
     *            The type of the option's value.
     * @param defaultValue
     *            The default value of the option.
     * @return The new option.
     */
    public static <T> Option<T> withDefault(final T defaultValue) {
        return new Option<>(defaultValue);
    }

    /**
     * Returns the default value of this option: the very instance it was created with.
     *
     * @return The default value of this option.
     */
    public T getDefaultValue() {
        return defaultValue;
    }
}
