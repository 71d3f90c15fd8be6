package com.braledex.opendj.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.braledex.util.Threads;

/**
 * Common constants of the library.
 */
public final class StaticUtils {
    /** An empty array of bytes. */
    public static final byte[] EMPTY_BYTES = new byte[0];

    /** The scheduler shared by the components which are given none: created on demand, shut down when unused. */
    public static final ReferenceCountedObject<ScheduledExecutorService> DEFAULT_SCHEDULER =
            new ReferenceCountedObject<>(
                    () -> Executors.newSingleThreadScheduledExecutor(
                            Threads.newThreadFactory(null, "LDAP SDK Default Scheduler %d", true)),
                    ScheduledExecutorService::shutdownNow);

    /** Prevent instantiation. */
    private StaticUtils() {
    }
}
