package org.braledex.opendj.io.rx;

import io.reactivex.rxjava3.core.Single;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.function.BiFunction;

import org.braledex.opendj.io.RxServerSocket;
import org.braledex.opendj.io.RxSocket;
import org.braledex.opendj.io.RxTransport;
import org.braledex.util.Options;

/**
 * A decorator for an existing downstream transport that hooks the listen / connect operations with functions that
 * provide custom upper socket instances.
 */
final class TransformedRxTransport<D, DS extends RxSocket<D>, U, US extends RxSocket<U>> implements RxTransport<U, US> {
    private final String protocol;
    private final RxTransport<D, DS> downstream;
    private final BiFunction<Single<DS>, Options, Single<US>> connectTransformer;
    private final BiFunction<Single<DS>, RxServerSocket<D, DS>, Single<US>> acceptTransformer;

    /**
     * Creates a new RxTransport that hooks listen / connect operations of a downstream RxTransport, and provides custom
     * upper socket instances.
     *
     * @param protocol
     *         the protocol name, used in the toString() method
     * @param downstream
     *         the underlying transport to transform
     * @param connectTransformer
     *         a function that maps a connecting downstream {@link RxSocket} and the connect options into an upper
     *         socket
     * @param acceptTransformer
     *         a function that maps a downstream socket accepted by the given {@link RxServerSocket} into an upper
     *         socket
     */
    TransformedRxTransport(final String protocol, final RxTransport<D, DS> downstream,
                           final BiFunction<Single<DS>, Options, Single<US>> connectTransformer,
                           final BiFunction<Single<DS>, RxServerSocket<D, DS>, Single<US>> acceptTransformer) {
        this.protocol = protocol;
        this.downstream = downstream;
        this.connectTransformer = connectTransformer;
        this.acceptTransformer = acceptTransformer;
    }

    @Override
    public Single<US> connect(final String host, final int port, final Options options) {
        // The downstream connect is passed unsubscribed; the transformer decides when the
        // connection is actually made.
        return connectTransformer.apply(downstream.connect(host, port, options), options);
    }

    @Override
    public RxServerSocket<U, US> listen(final InetSocketAddress address, final Options options) throws IOException {
        // Listening is done directly on the downstream transport; only accepted sockets are
        // transformed.
        return new TransformedRxServerSocket(downstream.listen(address, options));
    }

    @Override
    public void close() {
        downstream.close();
    }

    @Override
    public String toString() {
        return protocol + "[" + downstream + "]";
    }

    private final class TransformedRxServerSocket implements RxServerSocket<U, US> {
        private final RxServerSocket<D, DS> downstream;

        private TransformedRxServerSocket(final RxServerSocket<D, DS> downstream) {
            this.downstream = downstream;
        }

        @Override
        public Single<US> accept() {
            // The downstream server socket is passed as well, for example so the transformer can
            // read its current options.
            return acceptTransformer.apply(downstream.accept(), downstream);
        }

        @Override
        public InetSocketAddress getSocketAddress() {
            return downstream.getSocketAddress();
        }

        @Override
        public boolean setOptions(final Options newOptions) {
            // Options are held by the downstream server socket, so both views always agree.
            return downstream.setOptions(newOptions);
        }

        @Override
        public Options getOptions() {
            return downstream.getOptions();
        }

        @Override
        public void close() {
            downstream.close();
        }

        @Override
        public String toString() {
            return protocol + "[" + downstream + "]";
        }
    }
}
