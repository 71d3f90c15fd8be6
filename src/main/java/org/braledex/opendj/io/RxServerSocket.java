package org.braledex.opendj.io;

import io.reactivex.rxjava3.core.Single;

import java.io.Closeable;
import java.net.InetSocketAddress;

import org.braledex.util.Options;

/**
 * A listening socket accepting sockets, one accept at a time.
 *
 * @param <M>
 *            The type of the messages of the accepted sockets.
 * @param <S>
 *            The type of the accepted sockets.
 */
public interface RxServerSocket<M, S extends RxSocket<M>> extends Closeable {
    /**
     * Returns a single accepting the next connection. Once this server socket is closed, it fails with
     * {@link RxSocket#LOCAL_CLOSE}.
     *
     * @return A single accepting the next connection.
     */
    Single<S> accept();

    /**
     * Returns the address this server socket listens on.
     *
     * @return The address this server socket listens on.
     */
    InetSocketAddress getSocketAddress();

    /**
     * Returns the options applied to the connections accepted from now on.
     *
     * @return The options of this server socket.
     */
    Options getOptions();

    /**
     * Sets the options applied to the connections accepted from now on.
     *
     * @param options
     *            The new options.
     * @return {@code true} if the options were applied.
     */
    boolean setOptions(Options options);

    @Override
    void close();
}
