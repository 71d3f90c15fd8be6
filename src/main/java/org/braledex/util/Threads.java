package org.braledex.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Methods for creating threads.
 */
public final class Threads {

    /** Prevent instantiation. */
    private Threads() {
    }

    /**
     * Returns a thread factory naming its threads by formatting a counter, starting at 1, with the provided format.
     *
     * @param group
     *            The group of the threads, or {@code null} for the default group.
     * @param nameFormat
     *            The format of the thread names, with a {@code %d} placeholder for the counter.
     * @param isDaemon
     *            Whether the threads are daemon threads.
     * @return The new thread factory.
     */
    public static ThreadFactory newThreadFactory(final ThreadGroup group, final String nameFormat,
            final boolean isDaemon) {
        final AtomicInteger count = new AtomicInteger();
        return runnable -> {
            final Thread thread = new Thread(group, runnable, String.format(nameFormat, count.incrementAndGet()));
            thread.setDaemon(isDaemon);
            return thread;
        };
    }
}
