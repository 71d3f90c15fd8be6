package org.braledex.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A mutable set of option values. An option which has no value gives its default value.
 */
public final class Options {
    private final Map<Option<?>, Object> values;

    private Options(final Map<Option<?>, Object> values) {
        this.values = values;
    }

    /**
     * Returns a new empty set of options, in which every option has its default value.
     *
     * @return A new empty set of options.
     */
    public static Options defaultOptions() {
        return new Options(new HashMap<>());
    }

    /**
     * Returns an independent copy of the provided options.
     *
     * @param options
     *            The options to copy.
     * @return A copy of the provided options.
     */
    public static Options copyOf(final Options options) {
        return new Options(new HashMap<>(options.values));
    }

    /**
     * Returns the value of the provided option, or its default value if it has none.
     *
     * @param <T>
     *            The type of the option's value.
     * @param option
     *            The option.
     * @return The value of the option, which may be {@code null}.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(final Option<T> option) {
        return values.containsKey(option) ? (T) values.get(option) : option.getDefaultValue();
    }

    /**
     * Sets the value of the provided option.
     *
     * @param <T>
     *            The type of the option's value.
     * @param option
     *            The option.
     * @param value
     *            The value of the option, which may be {@code null}.
     * @return This set of options.
     */
    public <T> Options set(final Option<T> option, final T value) {
        values.put(option, value);
        return this;
    }

    /**
     * Removes the value of the provided option, so that it has its default value again.
     *
     * @param option
     *            The option.
     * @return This set of options.
     */
    public Options reset(final Option<?> option) {
        values.remove(option);
        return this;
    }
}
