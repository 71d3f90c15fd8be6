package org.braledex.opendj.io.rx;

import static io.reactivex.rxjava3.core.Single.defer;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.subjects.CompletableSubject;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;

import org.braledex.opendj.io.RxSocket;

/**
 * RxSocket decorator enabling to suspend reads and/or concurrently replace the underlying socket.
 *
 * @param <M>
 *            The type of message exchanged on this socket.
 */
public final class SwitchableRxSocket<M> extends TransformedRxSocket<M, M> {

    /**
     * Non-null only while reads are suspended; completing the subject releases waiting reads.
     */
    private final AtomicReference<CompletableSubject> resumeReadCompletable = new AtomicReference<>();
    @GuardedBy("resumeReadCompletable")
    private Single<M> cachedReadSingle;
    private Supplier<M> previousReadBufferSupplier;

    /** Creates a switchable socket based on the provided delegate. */
    public SwitchableRxSocket(RxSocket<M> socket) {
        super(socket);
    }

    /**
     * Suspends reads.
     *
     * @throws IllegalStateException if reads are already suspended.
     */
    public void suspendReads() {
        // The compare-and-set lets only one caller suspend.
        if (!resumeReadCompletable.compareAndSet(null, CompletableSubject.create())) {
            throw new IllegalStateException("Reads already suspended");
        }
    }

    /**
     * Resumes reads and replaces underlying socket atomically.
     *
     * @throws IllegalStateException if reads are not currently suspended.
     */
    public void resumeReadsAfterSwitchingSocket(RxSocket<M> newSocket) {
        final CompletableSubject resume = getResumeReadCompletableOrThrow();
        // The socket is switched before reads are released, so waiting reads go to the new socket.
        setSocket(newSocket);
        resume.onComplete();
    }

    /**
     * Resumes reads.
     *
     * @throws IllegalStateException if reads are not currently suspended.
     */
    public void resumeReads() {
        getResumeReadCompletableOrThrow().onComplete();
    }

    private CompletableSubject getResumeReadCompletableOrThrow() {
        // getAndSet(null) lets only one caller resume; any other caller gets the exception.
        final CompletableSubject resume = resumeReadCompletable.getAndSet(null);
        if (resume == null) {
            throw new IllegalStateException("Reads not suspended");
        }
        return resume;
    }

    @Override
    public Single<M> read(Supplier<M> bufferSupplier) {
        // Suspension is checked at subscription time, not when read() is called.
        return defer(() -> {
            final CompletableSubject resume = resumeReadCompletable.get();
            if (resume == null) {
                return readAndCacheSingle(bufferSupplier);
            } else {
                // The inner defer makes a released read pick the socket current at resume time.
                return resume.andThen(defer(() -> readAndCacheSingle(bufferSupplier)));
            }
        });
    }

    private Single<M> readAndCacheSingle(Supplier<M> bufferSupplier) {
        // The same read Single is reused while the supplier and socket stay the same. A new
        // supplier or setSocket forces a new read.
        synchronized (resumeReadCompletable) {
            if (cachedReadSingle == null || bufferSupplier != previousReadBufferSupplier) {
                previousReadBufferSupplier = bufferSupplier;
                cachedReadSingle = socket.read(bufferSupplier);
            }
            return cachedReadSingle;
        }
    }

    @Override
    public Completable write(M message) {
        return socket.write(message);
    }

    /** Returns the current delegate socket. */
    public RxSocket<M> getSocket() {
        return socket;
    }

    /**
     * Returns the current delegate socket if it is an instance of the given class, otherwise returns
     * {@code null}.
     */
    public <S extends RxSocket<M>> S getSocket(Class<S> clazz) {
        return clazz.isInstance(socket) ? clazz.cast(socket) : null;
    }

    public void setSocket(RxSocket<M> newSocket) {
        // Clearing the cache makes the next read go to the new socket.
        synchronized (resumeReadCompletable) {
            cachedReadSingle = null;
            socket = newSocket;
        }
    }
}
