package org.braledex.opendj.io.rx;

import com.braledex.opendj.ldap.CoreMessages;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableSource;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.exceptions.UndeliverableException;
import io.reactivex.rxjava3.functions.Function;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.ShutdownChannelGroupException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import javax.net.ssl.SSLSession;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslServer;

import org.braledex.i18n.slf4j.Loggers;
import org.braledex.opendj.io.LdapSocket;
import org.braledex.opendj.io.RxServerSocket;
import org.braledex.opendj.io.RxSocket;
import org.braledex.opendj.io.RxTransport;
import org.braledex.opendj.ldap.AddressMask;
import org.braledex.opendj.ldap.LdapClients;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.LdapServer;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.messages.LdapMessage;
import org.braledex.opendj.security.SslOptions;
import org.braledex.util.Options;

/**
 * Utility and factory methods for dealing with {@link RxSocket RxSockets} and {@link RxTransport RxTransports}.
 */
public final class RxIo {
    /**
     * Factory for {@link LdapSocket LdapSockets}/{@link RxTransport RxTransports} that may not use ByteBuffers.
     */
    private static final RxTransport<LdapMessage, LdapSocket> MEMORY_TRANSPORT =
            ldapMemoryTransport(Options.defaultOptions());

    /**
     * Must match the case labels of the switch below. It is used only to build the error message.
     */
    private static final Set<String> TRANSPORT_NAMES = Set.of("Default", "AsyncRx", "SyncRx", "MemoryRx");

    /**
     * Utility factory methods for creating {@link RxTransport RxTransports}.
     *
     * @param options The {@link Options} with which to initialize the transport.
     * @return The new {@link RxTransport}.
     */
    public static RxTransport<LdapMessage, LdapSocket> ldapTransportFromOptions(final Options options) {
        // "Default" and "AsyncRx" build the same stack. Any other name throws with the list of
        // known names, and Set.of gives no fixed order for that list.
        switch (options.get(LdapClients.TRANSPORT)) {
            case "Default":
            case "AsyncRx":
                // Order of layers, innermost first: TCP, PROXY protocol header, accepted-client
                // filter, SSL, LDAP codec. The PROXY header travels in plaintext ahead of
                // everything else, so it must sit below SSL. Moving SSL below it would put the
                // header inside the encrypted stream.
                return ldapTransport(optionalSslTransport(
                        acceptedClientsFilterTransport(
                                optionalProxyProtocolTransport(
                                        asyncTcpTransport(options)))));
            case "SyncRx":
                return ldapTransport(optionalSslTransport(
                        acceptedClientsFilterTransport(
                                optionalProxyProtocolTransport(
                                        syncTcpTransport(options)))));
            case "MemoryRx":
                // The memory transport is one shared instance built from default options, so the
                // options passed in are ignored.
                return MEMORY_TRANSPORT;
            default:
                final String requestedTransport = options.get(LdapClients.TRANSPORT);
                throw new UnknownRxTransportException(requestedTransport,
                        "The requested transport '" + requestedTransport + "'"
                                                  + " is not recognized. Available transports: "
                                                  + String.join(", ", TRANSPORT_NAMES));
        }
    }

    private static RxTransport<ByteBuffer, RxSocket<ByteBuffer>> optionalSslTransport(
            final RxTransport<ByteBuffer, ? extends RxSocket<ByteBuffer>> downstream) {
        // The connect side waits for the handshake through flatMap. The accept side uses map and
        // does not wait.
        return transformTransport(
                "OptionalSSL", downstream,
                (connect, options) -> connect.flatMap(
                        downstreamSocket -> isUseSsl(options)
                                ? doConnectSslHandshake(downstreamSocket, options)
                                : Single.just(downstreamSocket)),
                (accept, downstreamServer) -> accept.map(
                        downstreamSocket -> {
                            // Server-side SSL is decided by the options of the server socket, not
                            // by per-connection options.
                            final Options options = downstreamServer.getOptions();
                            return isUseSsl(options)
                                    ? doAcceptSslHandshake(downstreamSocket, options)
                                    : downstreamSocket;
                        }));
    }

    private static RxTransport<ByteBuffer, RxSocket<ByteBuffer>> acceptedClientsFilterTransport(
            final RxTransport<ByteBuffer, RxSocket<ByteBuffer>> downstream) {
        return transformTransport(
                "AcceptClientValidator", downstream,
                (connect, options) -> connect,
                (accept, downstreamServer) -> accept
                        .map(downstreamSocket -> {
                            try {
                                downstreamServer.getOptions().get(LdapServer.ACCEPTED_CLIENT_VALIDATOR)
                                                .accept(downstreamSocket);
                                return downstreamSocket;
                            } catch (final Exception e) {
                                // A validator exception is attached to the socket rather than
                                // thrown, so the refusal reaches whoever uses the socket.
                                return new FailedRxSocket<>(downstreamSocket, e);
                            }
                        }));
    }

    static RxTransport<ByteBuffer, RxSocket<ByteBuffer>> optionalProxyProtocolTransport(
            final RxTransport<ByteBuffer, ? extends RxSocket<ByteBuffer>> downstream) {
        return transformTransport(
                "ProxyProtocol", downstream,
                (connect, options) -> connect.flatMap(
                        downstreamSocket -> {
                            final ProxyProtocolHeader headerClient =
                                    options.get(LdapClients.PROXY_PROTOCOL_HEADER_CLIENT);
                            // A header is sent only when the client option is set. Otherwise the
                            // socket is passed on untouched.
                            return headerClient != null
                                    ? doConnectProxyProtocolHeader(downstreamSocket, headerClient)
                                    : Single.<RxSocket<ByteBuffer>>just(downstreamSocket);
                        }),
                (accept, downstreamServer) -> accept.flatMap(
                        downstreamSocket -> {
                            final Options options = downstreamServer.getOptions();
                            // When the PROXY protocol is disabled, accepted sockets pass through
                            // unchanged and no header is read.
                            if (!options.get(LdapServer.PROXY_PROTOCOL_SERVER_ENABLED)) {
                                return Single.just(downstreamSocket);
                            }
                            // Only peers matching the allowed-client masks may send a PROXY
                            // header. A rejected peer yields a socket that carries an
                            // UNWILLING_TO_PERFORM failure, rather than an error on this accept
                            // Single.
                            if (!isProxyProtocolAllowedClient(downstreamSocket.getRemoteAddress().getAddress(),
                                    options)) {
                                final LdapException e = LdapException.newLdapException(
                                        ResultCode.UNWILLING_TO_PERFORM,
                                        CoreMessages.ERR_DISALLOWED_PROXY.get(
                                                downstreamSocket.getRemoteAddress().getAddress()));
                                return Single.just(new FailedRxSocket<>(downstreamSocket, e));
                            }
                            return ProxyProtocolRxSocket.acceptProxyProtocolSocket(downstreamSocket);
                        }));
    }

    private static Single<RxSocket<ByteBuffer>> doConnectProxyProtocolHeader(final RxSocket<ByteBuffer> downstream,
            final ProxyProtocolHeader headerClient) {
        // The header must be fully written before the socket is handed to the caller. A write
        // failure closes the socket, then fails the Single with the original error.
        return downstream.write(headerClient.encode())
                         .onErrorResumeNext(initError -> downstream.closeWithReason(initError)
                                                                   .andThen(Completable.error(initError)))
                         .toSingleDefault(downstream);
    }

    private static boolean isProxyProtocolAllowedClient(final InetAddress remoteAddress, final Options options) {
        return AddressMask.matchesAny(options.get(LdapServer.PROXY_PROTOCOL_SERVER_ALLOWED_CLIENTS), remoteAddress);
    }

    private static boolean isUseSsl(final Options options) {
        // SSL is on exactly when SSL options are present. Both client and server engines are built
        // from this same option.
        return options.get(LdapClients.SSL_OPTIONS) != null;
    }

    /**
     * Factory method to create an {@link RxTransport} which wraps the
     * {@link java.nio.channels.AsynchronousSocketChannel}.
     *
     * @return The new {@link RxTransport}.
     */
    public static RxTransport<ByteBuffer, RxSocket<ByteBuffer>> asyncTcpTransport(final Options options) {
        return new AsyncTcpRxTransport(options);
    }

    /**
     * Factory method to create an {@link RxTransport} which wraps the {@link java.nio.channels.SocketChannel}.
     *
     * @return The new {@link RxTransport}.
     */
    public static RxTransport<ByteBuffer, RxSocket<ByteBuffer>> syncTcpTransport(final Options options) {
        // The options are not used.
        return new SyncTcpRxTransport();
    }

    /**
     * Factory method to create an {@link RxTransport} which does not rely on {@link ByteBuffer ByteBuffers}.
     *
     * @return The new {@link RxTransport}.
     */
    public static <M> RxTransport<M, RxSocket<M>> memoryTransport(final Options options) {
        // The options are not used.
        return new MemoryRxTransport<>();
    }

    /**
     * Creates a memory transport whose messages are {@link ByteBuffer ByteBuffers}.
     *
     * @param options Options to configure the transport.
     * @return A new {@link RxTransport} which encodes data as {@link ByteBuffer ByteBuffers}.
     */
    public static RxTransport<ByteBuffer, RxSocket<ByteBuffer>> memoryByteBufferTransport(
            final Options options) {
        return transformTransport("ByteBuffer", RxIo.<ByteBuffer>memoryTransport(options),
                                  (connect, connectOptions) -> connect.map(ByteBufferMemoryRxSocket::new),
                                  (accept, acceptOptions) -> accept.map(ByteBufferMemoryRxSocket::new));
    }

    /**
     * A single shared buffer of capacity zero, so it can never carry data.
     */
    static final ByteBuffer NOTIFY_CLOSE = ByteBuffer.allocate(0);

    static final int BUFFER_SIZE_MIN_INCR = 4096;

    static ByteBuffer growHeapByteBufferIfNeeded(final ByteBuffer currentBuffer, final int requiredBytes) {
        // Check if we're able to write the packet.
        if (currentBuffer.remaining() < requiredBytes) {
            final int newCapacity = currentBuffer.position() + requiredBytes + BUFFER_SIZE_MIN_INCR;
            // The new capacity is the bytes already written plus the bytes needed plus 4096. For
            // example, with position 100 and 50 required bytes the capacity is 4246, leaving 4146
            // free after the copy. The old buffer is flipped and drained, so callers must continue
            // with the returned buffer.
            return ByteBuffer.allocate(newCapacity).put(currentBuffer.flip());
        }
        return currentBuffer;
    }

    static ByteBuffer growDirectByteBufferIfNeeded(final ByteBuffer currentBuffer, final int requiredBytes) {
        // Check if we're able to write the packet.
        if (currentBuffer.remaining() < requiredBytes) {
            final int newCapacity = currentBuffer.position() + requiredBytes + BUFFER_SIZE_MIN_INCR;
            // Grows by the same amount as the heap variant. The result is direct only when the
            // system property is set, otherwise it is a heap buffer.
            return allocateDirectByteBuffer(newCapacity).put(currentBuffer.flip());
        }
        return currentBuffer;
    }

    /**
     * If selected to, allocates a direct {@link ByteBuffer}.
     */
    private static final boolean USE_DIRECT_BYTE_BUFFERS =
            Boolean.getBoolean("org.braledex.opendj.io.direct");

    static ByteBuffer allocateDirectByteBuffer(final int capacity) {
        // The system property is read once, at class initialisation. Only the value "true",
        // case-insensitive, enables direct buffers.
        return USE_DIRECT_BYTE_BUFFERS
                ? ByteBuffer.allocateDirect(capacity)
                : ByteBuffer.allocate(capacity);
    }

    /**
     * Factory method to create an {@link RxTransport} decorator of the given transport, which
     * activates SSL on the {@link RxSocket}s in both the client and server.
     *
     * @param downstream The transport to decorate.
     * @return A new {@link RxTransport}, which speaks SSL.
     */
    public static RxTransport<ByteBuffer, SslRxSocket> sslTransport(
            final RxTransport<ByteBuffer, ? extends RxSocket<ByteBuffer>> downstream) {
        return transformTransport(
                "SSL", downstream,
                (connect, options) -> connect.flatMap(socket -> doConnectSslHandshake(socket, options)),
                (accept, downstreamServer) -> accept.map(socket -> doAcceptSslHandshake(socket,
                        downstreamServer.getOptions()))
        );
    }

    private static SingleSource<SslRxSocket> doConnectSslHandshake(final RxSocket<ByteBuffer> downstream,
            final Options options) {
        final SslRxSocket sslRxSocket = sslClientSocket(downstream, options);
        // On a failed handshake the socket is closed with the failure as its reason, then the same
        // error is re-emitted. The connect Single therefore fails instead of yielding an unusable
        // socket.
        return sslRxSocket.handshake()
                          // Ensure the error is propagated to the stream and closes the socket.
                          .onErrorResumeNext(initError -> sslRxSocket.closeWithReason(initError)
                                  .andThen(Completable.error(initError)))
                          .toSingleDefault(sslRxSocket);
    }

    private static SslRxSocket doAcceptSslHandshake(final RxSocket<ByteBuffer> downstream,
            final Options options) {
        final SslRxSocket sslRxSocket = sslServerSocket(downstream, options);
        // The accepted socket is returned before the handshake finishes, and this subscription is
        // never awaited. Errors are turned into completion here, so a failed handshake is not
        // reported through the accept stream.
        sslRxSocket.handshake()
                   .onErrorComplete()
                   .subscribe();
        return sslRxSocket;
    }

    /**
     * Creates a new SSL client connection decorator for the given socket, using the SSL host information from the
     * underlying socket.
     *
     * @param downstreamSocket The unencrypted underlying client socket.
     * @return The new SSL client {@link RxSocket}, which speaks SSL.
     */
    public static SslRxSocket sslClientSocket(final RxSocket<ByteBuffer> downstreamSocket,
            final Options options) {
        // getHostString uses the literal or the name given, without a reverse lookup. That name
        // and the port are used to build the client engine.
        return new SslRxSocket(downstreamSocket, SslOptions
                .newClientSslEngine(options.get(LdapClients.SSL_OPTIONS),
                        downstreamSocket.getRemoteAddress().getHostString(),
                        downstreamSocket.getRemoteAddress().getPort()));
    }

    /**
     * Creates a new SSL server connection decorator, for the given socket.
     *
     * @param downstreamSocket The unencrypted underlying server connection.
     * @return The new SSL server {@link RxSocket}, which speaks SSL.
     */
    public static SslRxSocket sslServerSocket(final RxSocket<ByteBuffer> downstreamSocket,
            final Options options) {
        return new SslRxSocket(downstreamSocket,
                SslOptions.newServerSslEngine(options.get(LdapClients.SSL_OPTIONS)));
    }

    /**
     * Creates a new SASL client connection decorator, for the given socket.
     *
     * @param downstreamSocket The underlying client connecting to the server.
     * @return The new SASL client {@link RxSocket}, which speaks SASL.
     */
    public static SaslRxSocket saslClientSocket(final RxSocket<ByteBuffer> downstreamSocket,
            final SaslClient saslClient) {
        return new SaslRxSocket(downstreamSocket, saslClient);
    }

    /**
     * Creates a new SASL server connection decorator, for the given socket.
     *
     * @param downstreamSocket The underlying client connection.
     * @return The new SASL server {@link RxSocket}, which speaks SASL.
     */
    public static SaslRxSocket saslServerSocket(final RxSocket<ByteBuffer> downstreamSocket,
            final SaslServer saslServer) {
        return new SaslRxSocket(downstreamSocket, saslServer);
    }

    /**
     * Creates a new LDAP {@link RxTransport} which decodes {@link ByteBuffer ByteBuffers} into {@link LdapMessage
     * LdapMessages}.
     *
     * @param downstream The {@link RxTransport} to decorate.
     * @return The new {@link RxTransport} which encodes data as {@link LdapMessage LdapMessages}.
     */
    public static RxTransport<LdapMessage, LdapSocket> ldapTransport(
            final RxTransport<ByteBuffer, ? extends RxSocket<ByteBuffer>> downstream) {
        return new LdapRxTransport(downstream);
    }

    /**
     * Used mainly for pass-through.
     *
     * @param options Options to configure the transport.
     * @return The new memory {@link LdapSocket} transport. Does not use buffers.
     */
    public static RxTransport<LdapMessage, LdapSocket> ldapMemoryTransport(final Options options) {
        return transformTransport("LDAP-Memory",
                RxIo.<LdapMessage>memoryTransport(options),
                (connect, connectOptions) -> connect.map(MemoryLdapSocket::new),
                (accept, acceptOptions) -> accept.map(MemoryLdapSocket::new));
    }

    /**
     * Used mainly for pass-through.
     */
    private static final class MemoryLdapSocket implements LdapSocket {
        private final RxSocket<LdapMessage> socket;

        private MemoryLdapSocket(final RxSocket<LdapMessage> socket) {
            this.socket = socket;
        }

        @Override
        public Single<LdapMessage> read(final Supplier<LdapMessage> ignore) {
            // The buffer supplier is ignored because messages pass through as objects and are
            // never decoded.
            return socket.read(null);
        }

        @Override
        public Completable write(final LdapMessage source) {
            return socket.write(source);
        }

        @Override
        public SSLSession getSslSession() {
            // In-memory sockets have no SSL session, SASL properties or PROXY header, so each of
            // these getters returns null.
            return null;
        }

        @Override
        public Object getSaslNegotiatedProperty(final String propName) {
            return null;
        }

        @Override
        public ProxyProtocolHeader getProxyProtocolHeader() {
            return null;
        }

        @Override
        public InetSocketAddress getLocalAddress() {
            return socket.getLocalAddress();
        }

        @Override
        public InetSocketAddress getRemoteAddress() {
            return socket.getRemoteAddress();
        }

        @Override
        public Completable closeWithReason(final Throwable reason) {
            return socket.closeWithReason(reason);
        }
    }

    /**
     * Converts {@link ByteBuffer ByteBuffers} to/from heap based {@link ByteBuffer ByteBuffers}.
     */
    private static final class ByteBufferMemoryRxSocket extends TransformedRxSocket<ByteBuffer, ByteBuffer> {
        ByteBufferMemoryRxSocket(final RxSocket<ByteBuffer> socket) {
            super(socket);
        }

        @Override
        public Single<ByteBuffer> read(final Supplier<ByteBuffer> bufferSupplier) {
            return socket.read(null)
                         .map(input -> read0(input, bufferSupplier));
        }

        private static ByteBuffer read0(final ByteBuffer input, final Supplier<ByteBuffer> bufferSupplier) {
            final ByteBuffer readBuffer = bufferSupplier.get();
            // When no read buffer is supplied, the input is returned with its position moved to
            // its limit. That marks the data as consumed. Otherwise the data is appended to the
            // supplied buffer, which may be replaced by a larger one.
            return readBuffer != null
                    ? growHeapByteBufferIfNeeded(readBuffer, input.remaining()).put(input)
                    : input.position(input.limit()); // Acknowledge gobbling the content of the socket.
        }

        @Override
        public Completable write(final ByteBuffer output) {
            return Completable.defer(() -> {
                // The copy is made at subscription time, so the downstream socket gets its own
                // heap buffer that is independent of later changes by the caller. Copying moves
                // the position of the output to its limit, so the caller's buffer is consumed.
                final ByteBuffer copy = ByteBuffer.allocate(output.remaining());
                copy.put(output);
                return socket.write(copy.flip());
            });
        }

        @Override
        public String toString() {
            return "ByteBuffer [" + socket + "]";
        }
    }

    /**
     * Decorates the given {@link RxTransport} so that a new {@link RxTransport} is obtained. Use to modify the
     * stream of incoming and/or outgoing connections.
     *
     * @param protocol             The name of the protocol of the new transport.
     * @param downstream           The parent transport to decorate.
     * @param connectTransformer   A function used for every connecting {@link RxSocket}.
     * @param acceptTransformer    A function used for every accepted {@link RxSocket}.
     * @param <D>                  The type of the parent transport.
     * @param <DS>                 The type of the parent {@link RxSocket}.
     * @param <U>                  The type of this transport.
     * @param <US>                 The type of the {@link RxSocket}s of this transport.
     * @return The new {@link RxTransport}.
     */
    public static <D, DS extends RxSocket<D>, U, US extends RxSocket<U>>
            RxTransport<U, US> transformTransport(
            final String protocol,
            final RxTransport<D, DS> downstream,
            final BiFunction<Single<DS>, Options, Single<US>> connectTransformer,
            final BiFunction<Single<DS>, RxServerSocket<D, DS>, Single<US>> acceptTransformer) {
        return new TransformedRxTransport<>(protocol, downstream, connectTransformer, acceptTransformer);
    }

    /**
     * Logs errors which RxJava could not deliver, ignoring at debug level those which are unlikely to be bugs.
     * @param t The error.
     */
    public static void handleUndeliverableRxErrors(final Throwable t) {
        // Only one level of UndeliverableException is unwrapped before classifying the cause.
        final Throwable cause = t instanceof UndeliverableException
                ? t.getCause()
                : t;
        // I/O, channel-group shutdown and interruption errors are logged at debug level.
        // Everything else is logged as an error.
        if (cause instanceof IOException
                || cause instanceof ShutdownChannelGroupException
                || cause instanceof InterruptedException) {
            Loggers.PROTOCOL_LDAP.debug("An undeliverable exception occurred while performing network I/O. It has"
                    + " been ignored because it is unlikely to be a bug in the application: %s", cause);
        } else {
            Loggers.PROTOCOL_LDAP.error(CoreMessages.ERR_UNEXPECTED_UNDELIVERABLE_EXCEPTION, cause);
        }
    }

    static <S> void checkAndSetSubscriber(final AtomicReference<S> atomicSubscriber, final S subscriber) {
        // The first subscriber is set atomically, and any later one fails with
        // IllegalStateException. Nothing here ever clears the reference, so a second subscription
        // is never allowed.
        if (!atomicSubscriber.compareAndSet(null, subscriber)) {
            throw new IllegalStateException("Subscribed more than once");
        }
    }

    static <U, D> Single<U> singleRead(
            final Callable<U> tryDecodeRemaining, // Try to decode any remaining buffer.
            final Single<D> readFromSocket,
            final Function<D, Optional<? extends U>> tryDecode) {
        // Leftover bytes are tried first, and the socket is read only when that callable returns
        // null. Each socket read that decodes to an empty Optional triggers another read. The
        // first decoded value ends the loop, and a read error fails the Single.
        return Maybe.fromCallable(tryDecodeRemaining)
                    .switchIfEmpty(readFromSocket.mapOptional(tryDecode).repeat().firstOrError());
    }

    /*
     * Static utility class.
     */
    private RxIo() { }

    /**
     * Statically initialized as this immutable exception has no stack trace.
     */
    static final SocketTimeoutException WRITE_TIMEOUT_ERROR = new SocketTimeoutException("Write timeout");
    static {
        // One instance is shared by every write timeout. An empty stack trace avoids showing the
        // class-initialisation trace for failures that happen later.
        WRITE_TIMEOUT_ERROR.setStackTrace(new StackTraceElement[0]);
    }
}
