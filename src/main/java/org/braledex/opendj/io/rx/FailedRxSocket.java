/*
 * Wraps an existing socket through TransformedRxSocket so that every read and write fails at once
 * with one stored error.
 */
package org.braledex.opendj.io.rx;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.util.function.Supplier;

import org.braledex.opendj.io.RxSocket;

/** Special {@link RxSocket} instance for failing reads and writes with the provided error. */
final class FailedRxSocket<U, D> extends TransformedRxSocket<U, D> {
    private final Throwable failureReason;

    FailedRxSocket(RxSocket<D> socket, Throwable failureReason) {
        super(socket);
        this.failureReason = failureReason;
    }

    @Override
    public Single<U> read(Supplier<U> bufferSupplier) {
        // Fails each subscription immediately; the wrapped socket is never read here.
        return Single.error(failureReason);
    }

    @Override
    public Completable write(U message) {
        return Completable.error(failureReason);
    }
}
