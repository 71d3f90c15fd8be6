package org.braledex.opendj.io;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

import java.io.Closeable;
import java.io.EOFException;
import java.net.InetSocketAddress;
import java.util.function.Supplier;

/**
 * A socket reading and writing messages of type M, one read and one write at a time. Reads are cold: each
 * subscription reads one message.
 *
 * @param <M>
 *            The type of the messages.
 */
public interface RxSocket<M> extends Closeable {
    /** The reason of reads failing after the remote peer closed the socket, or after an I/O error. */
    EOFException REMOTE_CLOSE = new EOFException("The socket was closed by the remote peer");

    /** The reason of reads failing after the socket was closed locally. */
    EOFException LOCAL_CLOSE = new EOFException("The socket was closed locally");

    /**
     * Returns a single reading the next message.
     *
     * @param bufferSupplier
     *            Supplies a buffer to read into, which may be {@code null} or give {@code null}: the socket then
     *            allocates one.
     * @return A single reading the next message.
     */
    Single<M> read(Supplier<M> bufferSupplier);

    /**
     * Returns the messages read from this socket, one read after the other until a read fails.
     *
     * @return The messages read from this socket.
     */
    default Flowable<M> read() {
        return read(null).repeat();
    }

    /**
     * Returns a completable writing the provided message.
     *
     * @param message
     *            The message to write.
     * @return A completable writing the provided message.
     */
    Completable write(M message);

    /**
     * Returns the local address of this socket.
     *
     * @return The local address of this socket.
     */
    InetSocketAddress getLocalAddress();

    /**
     * Returns the address of the remote peer.
     *
     * @return The address of the remote peer.
     */
    InetSocketAddress getRemoteAddress();

    /**
     * Returns a completable closing this socket, which completes once the socket is closed. Reads then fail with
     * the first reason given.
     *
     * @param reason
     *            The reason of the close.
     * @return A completable closing this socket.
     */
    Completable closeWithReason(Throwable reason);

    /** Closes this socket locally, without waiting. */
    @Override
    default void close() {
        closeWithReason(LOCAL_CLOSE).subscribe();
    }
}
