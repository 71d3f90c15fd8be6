package org.braledex.opendj.ldap;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import com.braledex.opendj.util.ReferenceCountedObject.Reference;

import java.io.Closeable;
import java.time.Clock;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.braledex.util.time.Duration;

/**
 * Calls its listeners every period with the current time, until they ask to stop. A period of 0 never calls them.
 */
public final class TimeoutScheduler implements Closeable {
    /** A listener called every period of a {@link TimeoutScheduler}. */
    @FunctionalInterface
    public interface TimeoutEventListener {
        /**
         * Checks for a timeout at the provided time.
         *
         * @param currentTime
         *            The current time of the scheduler's clock, in milliseconds.
         * @return {@code true} to be called again at the next period, {@code false} to stop.
         */
        boolean checkForTimeout(long currentTime);
    }

    private final Reference<ScheduledExecutorService> scheduler;
    private final long periodMillis;
    private final Set<TimeoutEventListener> listeners = ConcurrentHashMap.newKeySet();
    private volatile Clock clock = Clock.systemUTC();
    private ScheduledFuture<?> task;

    /**
     * Creates a new scheduler running on the provided executor, which it releases when closed.
     *
     * @param scheduler
     *            The reference to the executor.
     * @param period
     *            The period between two calls of the listeners.
     */
    public TimeoutScheduler(final Reference<ScheduledExecutorService> scheduler, final Duration period) {
        this.scheduler = scheduler;
        this.periodMillis = period.to(MILLISECONDS);
    }

    /**
     * Returns the period of this scheduler in milliseconds.
     *
     * @return The period of this scheduler in milliseconds.
     */
    public long getPeriodMillis() {
        return periodMillis;
    }

    /**
     * Returns the current time of the clock of this scheduler, in milliseconds.
     *
     * @return The current time in milliseconds.
     */
    public long now() {
        return clock.millis();
    }

    /**
     * Sets the clock of this scheduler.
     *
     * @param clock
     *            The clock.
     */
    public void setClock(final Clock clock) {
        this.clock = clock;
    }

    /**
     * Calls the provided listener every period, until it returns {@code false} or is removed.
     *
     * @param listener
     *            The listener.
     */
    public void scheduleAtFixedRate(final TimeoutEventListener listener) {
        if (periodMillis == 0) {
            return;
        }
        listeners.add(listener);
        synchronized (this) {
            if (task == null) {
                task = scheduler.get().scheduleAtFixedRate(this::checkForTimeouts, periodMillis, periodMillis,
                        MILLISECONDS);
            }
        }
    }

    /**
     * Stops calling the provided listener.
     *
     * @param listener
     *            The listener.
     */
    public void removeScheduledTask(final TimeoutEventListener listener) {
        listeners.remove(listener);
    }

    private void checkForTimeouts() {
        final long currentTime = now();
        for (final TimeoutEventListener listener : listeners) {
            if (!listener.checkForTimeout(currentTime)) {
                listeners.remove(listener);
            }
        }
    }

    /** Stops calling the listeners and releases the executor. */
    @Override
    public void close() {
        synchronized (this) {
            if (task != null) {
                task.cancel(false);
            }
        }
        listeners.clear();
        scheduler.release();
    }
}
