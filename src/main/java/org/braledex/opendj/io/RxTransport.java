package org.braledex.opendj.io;

import io.reactivex.rxjava3.core.Single;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;

import org.braledex.util.Options;

/**
 * A transport connecting sockets to servers and listening for connections.
 *
 * @param <M>
 *            The type of the messages.
 * @param <S>
 *            The type of the sockets.
 */
public interface RxTransport<M, S extends RxSocket<M>> extends Closeable {
    /**
     * Returns a single connecting a new socket to the provided server on each subscription.
     *
     * @param host
     *            The host of the server.
     * @param port
     *            The port of the server.
     * @param options
     *            The options of the connection.
     * @return A single connecting a new socket.
     */
    Single<S> connect(String host, int port, Options options);

    /**
     * Listens for connections on the provided address.
     *
     * @param address
     *            The address to listen on.
     * @param options
     *            The options of the accepted connections.
     * @return The listening server socket.
     * @throws IOException
     *             If the address cannot be listened on.
     */
    RxServerSocket<M, S> listen(InetSocketAddress address, Options options) throws IOException;

    /** Releases the resources of this transport. This default does nothing. */
    @Override
    default void close() {
        // Nothing to release.
    }
}
