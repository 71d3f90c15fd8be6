/*
 * Base for sockets that carry messages of type U over an underlying socket of type D: subclasses
 * supply read and write, while addresses, closing and toString delegate to the wrapped socket.
 */
package org.braledex.opendj.io.rx;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;

import java.net.InetSocketAddress;
import java.util.function.Supplier;

import org.braledex.opendj.io.RxSocket;

public abstract class TransformedRxSocket<U,D> implements RxSocket<U> {
    /**
     * Volatile so that any replacement of the wrapped socket is seen by threads calling the
     * delegating methods.
     */
    protected volatile RxSocket<D> socket;

    protected TransformedRxSocket(final RxSocket<D> socket) {
        this.socket = socket;
    }

    public abstract Single<U> read(Supplier<U> bufferSupplier);

    public abstract Completable write(U message);

    public InetSocketAddress getLocalAddress() {
        return socket.getLocalAddress();
    }

    public InetSocketAddress getRemoteAddress() {
        return socket.getRemoteAddress();
    }

    public Completable closeWithReason(final Throwable reason) {
        return socket.closeWithReason(reason);
    }

    public String toString() {
        return socket.toString();
    }
}
