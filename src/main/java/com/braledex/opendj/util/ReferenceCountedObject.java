package com.braledex.opendj.util;

import java.io.Closeable;
import java.util.function.Supplier;

import io.reactivex.rxjava3.functions.Consumer;

/**
 * An object shared by reference counting: it is created by the first {@link #acquire()} and disposed of when its
 * last reference is released.
 *
 * @param <T>
 *            The type of the shared object.
 */
public final class ReferenceCountedObject<T> {
    private final Supplier<? extends T> factory;
    private final Consumer<? super T> disposer;
    private T instance;
    private int refCount;

    /**
     * Creates a new reference counted object.
     *
     * @param factory
     *            Creates the shared object when it is first acquired.
     * @param disposer
     *            Disposes of the shared object when its last reference is released.
     */
    public ReferenceCountedObject(final Supplier<? extends T> factory, final Consumer<? super T> disposer) {
        this.factory = factory;
        this.disposer = disposer;
    }

    /**
     * Returns a reference to the shared object, creating it if it has no other reference.
     *
     * @return A reference to the shared object.
     */
    public synchronized Reference<T> acquire() {
        if (refCount++ == 0) {
            instance = factory.get();
        }
        return new Reference<>(instance, this::release);
    }

    /**
     * Returns a reference to the provided value if it is not {@code null}, which never disposes of it, or else a
     * reference to the shared object.
     *
     * @param value
     *            The value to refer to, which may be {@code null}.
     * @return A reference to the value, or to the shared object.
     */
    public Reference<T> acquireIfNull(final T value) {
        return value != null ? new Reference<>(value, () -> { }) : acquire();
    }

    private synchronized void release() {
        if (--refCount == 0) {
            final T disposed = instance;
            instance = null;
            try {
                disposer.accept(disposed);
            } catch (final Throwable ignored) {
                // The shared object is no longer used: it is disposed of silently.
            }
        }
    }

    /**
     * A reference to a shared object, which is released once.
     *
     * @param <T>
     *            The type of the shared object.
     */
    public static final class Reference<T> implements Closeable {
        private final T value;
        private Runnable onRelease;

        private Reference(final T value, final Runnable onRelease) {
            this.value = value;
            this.onRelease = onRelease;
        }

        /**
         * Returns the shared object.
         *
         * @return The shared object.
         */
        public T get() {
            return value;
        }

        /** Releases this reference. Releasing it again has no effect. */
        public void release() {
            final Runnable toRun;
            synchronized (this) {
                toRun = onRelease;
                onRelease = null;
            }
            if (toRun != null) {
                toRun.run();
            }
        }

        @Override
        public void close() {
            release();
        }
    }
}
