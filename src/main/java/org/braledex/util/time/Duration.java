package org.braledex.util.time;

import java.util.concurrent.TimeUnit;

/**
 * A length of time in a time unit. A duration of {@code Long.MAX_VALUE} is unlimited.
 */
public final class Duration {
    private final long value;
    private final TimeUnit unit;

    private Duration(final long value, final TimeUnit unit) {
        this.value = value;
        this.unit = unit;
    }

    /**
     * Returns a duration of the provided length.
     *
     * @param value
     *            The length of the duration in the provided unit.
     * @param unit
     *            The unit of the duration.
     * @return The duration.
     */
    public static Duration duration(final long value, final TimeUnit unit) {
        return new Duration(value, unit);
    }

    /**
     * Returns the length of this duration in its own unit.
     *
     * @return The length of this duration in its own unit.
     */
    public long getValue() {
        return value;
    }

    /**
     * Returns the length of this duration converted to the provided unit.
     *
     * @param unit
     *            The unit to convert to.
     * @return The length of this duration in the provided unit.
     */
    public long to(final TimeUnit unit) {
        return unit.convert(value, this.unit);
    }

    /**
     * Returns {@code true} if this duration is zero.
     *
     * @return {@code true} if this duration is zero.
     */
    public boolean isZero() {
        return value == 0;
    }

    /**
     * Returns {@code true} if this duration is unlimited.
     *
     * @return {@code true} if this duration is unlimited.
     */
    public boolean isUnlimited() {
        return value == Long.MAX_VALUE;
    }
}
