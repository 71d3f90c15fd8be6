package org.braledex.opendj.ldap;

import com.braledex.opendj.ldap.CoreMessages;
import com.braledex.opendj.util.HostPort;
import io.reactivex.rxjava3.internal.subscriptions.SubscriptionHelper;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.FlowableSubscriber;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.BiFunction;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.CompletableSubject;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.net.ssl.SSLSession;
import javax.security.sasl.Sasl;

import org.braledex.i18n.slf4j.Loggers;
import org.braledex.opendj.io.LdapSocket;
import org.braledex.opendj.io.RxServerSocket;
import org.braledex.opendj.io.RxSocket;
import org.braledex.opendj.io.RxTransport;
import org.braledex.opendj.io.rx.ProxyProtocolHeader;
import org.braledex.opendj.io.rx.RxIo;
import org.braledex.opendj.ldap.messages.ExtendedResult;
import org.braledex.opendj.ldap.messages.LdapMessage;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.Responses;
import org.braledex.util.Closeables;
import org.braledex.util.Option;
import org.braledex.util.Options;
import org.braledex.util.Reject;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

/**
 * LDAP server listening on one or several addresses.
 * <p>
 * For each accepted client connection an {@link LdapSession} is created and passed to the factory
 * supplied when creating the server. The handler returned by the factory is then called for each
 * request received on that connection, and the responses it emits are written back to the client.
 */
public final class LdapServer extends CommonLdapOptions implements Closeable {
    /** The backlog maximum length for queuing incoming connections. */
    public static final Option<Integer> CONNECT_MAX_BACKLOG = Option.withDefault(50);

    /** Maximum number of concurrent requests per connection. The default is 64 requests. */
    public static final Option<Integer> MAX_CONCURRENT_REQUESTS = Option.withDefault(64);

    /** Enables proxy protocol support server-side. */
    public static final Option<Boolean> PROXY_PROTOCOL_SERVER_ENABLED = Option.withDefault(false);
    /** When proxy protocol is used, only allow connections from specified addresses. */
    public static final Option<Set<AddressMask>> PROXY_PROTOCOL_SERVER_ALLOWED_CLIENTS = Option.of(Set.class, Set.of());

    /**
     * Applied to accepted sockets. The default does nothing, accepting every client.
     */
    public static final Option<Consumer<RxSocket<?>>> ACCEPTED_CLIENT_VALIDATOR = Option.of(Consumer.class, __ -> {
    });

    /**
     * Pairs of a cipher suite name fragment and its key size in bits, scanned in this order by
     * getCipherKeySize.
     */
    private static final Object[][] CIPHER_KEY_SIZES = {
        { "_AES_128_", 128 },
        { "_AES_256_", 256 },
        { "_CHACHA20_POLY1305_", 256 },
        { "_CAMELLIA_256_", 256 },
        { "_3DES_EDE_CBC_", 112 },
        { "_SEED_CBC_", 128 },
        { "_CAMELLIA_128_", 128 },
        { "_IDEA_CBC_", 128 },
        { "_RC4_128_", 128 },
        { "_FORTEZZA_CBC_", 96 },
        { "_DES_CBC_", 56 },
        { "_RC4_56_", 56 },
        { "_RC2_CBC_40_", 40 },
        { "_DES_CBC_40_", 40 },
        { "_RC4_40_", 40 },
        { "_DES40_CBC_", 40 },
        { "_NULL_", 0 } };

    private final RxTransport<LdapMessage, LdapSocket> transport;
    private final List<RxServerSocket<LdapMessage, LdapSocket>> listeners;
    /*
     * Volatile is enough here: it is only replaced as a whole by setOptions.
     */
    private volatile int maximumConcurrentRequests;

    /**
     * Listen on the provided port with default options.
     *
     * @param port
     *            LDAP port to listen to.
     * @param factory
     *            Factory used to build handler of requests generated from
     *            connections established to this server.
     * @throws IOException
     *             If the server socket could not be created or bound at the
     *             specified endpoint.
     */
    public LdapServer(int port, Function<LdapSession, BiFunction<Integer, Request, Flowable<Response>>>
                              factory) throws IOException {
        this(port, factory, Options.defaultOptions());
    }

    /**
     * Listen on the provided port with provided options.
     *
     * @param port
     *            LDAP port to listen to.
     * @param factory
     *            Factory used to build handler of requests generated from
     *            connections established to this server.
     * @param options
     *            Options used to create server sockets.
     * @throws IOException
     *             If the server socket could not be created or bound at the
     *             specified endpoint.
     */
    public LdapServer(int port, Function<LdapSession, BiFunction<Integer, Request, Flowable<Response>>>
            factory, final Options options)
            throws IOException {
        this(Collections.singleton(new InetSocketAddress(port)), factory, options);
    }

    /**
     * Listen on the provided bindings with default options.
     *
     * @param addresses
     *            LDAP addresses to listen to.
     * @param factory
     *            Factory used to build handler of requests generated from
     *            connections established to this server.
     * @throws IOException
     *             If one of the server sockets could not be created or bound at
     *             the specified endpoint.
     */
    public LdapServer(Set<InetSocketAddress> addresses, Function<LdapSession, BiFunction<Integer, Request,
            Flowable<Response>>> factory) throws IOException {
        this(addresses, factory, Options.defaultOptions());
    }

    /**
     * Listen on the provided bindings with provided options.
     *
     * @param addresses
     *            LDAP addresses to listen to.
     * @param factory
     *            Factory used to build handler of requests generated from
     *            connections established to this server.
     * @param options
     *            Options used to create server sockets.
     * @throws IOException
     *             If one of the server sockets could not be created or bound at
     *             the specified endpoint.
     */
    public LdapServer(Set<InetSocketAddress> addresses, Function<LdapSession, BiFunction<Integer, Request,
            Flowable<Response>>> factory, Options options) throws IOException {
        Reject.ifNull(addresses);
        Reject.ifNull(factory);
        Reject.ifNull(options);
        transport = RxIo.ldapTransportFromOptions(options);
        maximumConcurrentRequests = options.get(MAX_CONCURRENT_REQUESTS);
        listeners = new ArrayList<>(addresses.size());
        for (InetSocketAddress address : addresses) {
            try {
                // Each listener keeps accepting because repeat resubscribes after every accepted
                // socket, and retry after every failed accept until the listener is closed. Every
                // socket gets its own session.
                RxServerSocket<LdapMessage, LdapSocket> listener = transport.listen(address, options);
                listeners.add(listener);
                listener.accept()
                        .retry(error -> error != RxSocket.LOCAL_CLOSE)
                        .repeat()
                        .subscribe(socket -> new LdapSessionImpl(socket).handleRequestsWith(factory),
                                error -> { /* The listener was closed. */ });
            } catch (IOException e) {
                // Binding one address failed. The listeners already bound and the transport are
                // closed, so no socket stays open when the constructor throws.
                Closeables.closeSilently(listeners);
                Closeables.closeSilently(transport);
                throw e;
            }
        }
    }

    /**
     * Listen on a host port with default options.
     *
     * @param host
     *            Host address to listen to.
     * @param port
     *            LDAP port to listen to.
     * @param factory
     *            Factory used to build handler of requests generated from
     *            connections established to this server.
     * @throws IOException
     *             If an I/O error occurs when creating the server socket.
     */
    public LdapServer(String host, int port,
                      Function<LdapSession, BiFunction<Integer, Request, Flowable<Response>>> factory)
            throws IOException {
        this(host, port, factory, Options.defaultOptions());
    }

    /**
     * Listen on a host port with provided options.
     *
     * @param host
     *            Host address to listen to.
     * @param port
     *            LDAP port to listen to.
     * @param factory
     *            Factory used to build handler of requests generated from
     *            connections established to this server.
     * @param options
     *            Options used to create server sockets.
     * @throws IOException
     *             If an I/O error occurs when creating the server socket.
     */
    public LdapServer(final String host, final int port,
                      Function<LdapSession, BiFunction<Integer, Request, Flowable<Response>>> factory,
                      Options options) throws IOException {
        this(Collections.singleton(new InetSocketAddress(host, port)), factory, options);
    }

    public void setOptions(Options options) {
        maximumConcurrentRequests = options.get(MAX_CONCURRENT_REQUESTS);
        // reduce is only the terminal operation that makes the map run. Its result is ignored, and
        // every listener receives the options.
        listeners.stream()
                .map(socket -> socket.setOptions(options))
                .reduce(false, (b1, b2) -> b1 | b2);
    }

    public Options getOptions() {
        // Assumes at least one listener. With an empty address set this throws
        // NoSuchElementException, as firstSocketAddress does.
        return Options.copyOf(listeners.iterator().next().getOptions());
    }

    @Override
    public void close() {
        // Listeners are closed before the transport they were created from.
        Closeables.closeSilently(listeners);
        Closeables.closeSilently(transport);
    }

    public Set<InetSocketAddress> getSocketAddresses() {
        return listeners.stream().map(RxServerSocket::getSocketAddress).collect(Collectors.toSet());
    }

    public InetSocketAddress firstSocketAddress() {
        return listeners.iterator().next().getSocketAddress();
    }

    @Override
    public String toString() {
        return listeners.stream()
                .map(RxServerSocket::getSocketAddress)
                .map(HostPort::toString)
                .collect(Collectors.joining(", ", "LdapServer[", "]"));
    }

    /**
     * Session of one accepted client connection.
     * <p>
     * The requests read from the socket are dispatched to the handler built by the factory, with at most
     * {@code maximumConcurrentRequests} requests processed concurrently, and the socket is closed once
     * the stream of requests ends.
     */
    private final class LdapSessionImpl implements LdapSession {
        private final LdapSocket ldapSocket;
        private final CompletableSubject socketClosed = CompletableSubject.create();

        LdapSessionImpl(LdapSocket ldapSocket) {
            this.ldapSocket = ldapSocket;
        }

        void handleRequestsWith(Function<LdapSession,
                BiFunction<Integer, Request, Flowable<Response>>> handlerFactory) {
            try {
                BiFunction<Integer, Request, Flowable<Response>> handler = handlerFactory.apply(this);
                // flatMap caps in-flight requests at the value read now, so a later setOptions
                // only affects sessions accepted afterwards. A remote close counts as normal
                // completion. The socket is closed however the stream ends, and socketClosed
                // reports the outcome.
                ldapSocket.read()
                          .flatMap(message -> handleRequest(handler, message),
                                   false,
                                   maximumConcurrentRequests)
                          .ignoreElements()
                          .onErrorComplete(error -> error == RxSocket.REMOTE_CLOSE)
                          .doFinally(ldapSocket::close)
                          .subscribe(socketClosed);
            } catch (Throwable t) {
                // Handler throwing an exception. Close connection immediately and notify socketClosed result.
                ldapSocket.closeWithReason(t).subscribe();
                // The factory threw. Nothing was subscribed to the socket, so onClose observers
                // learn of the failure only through this.
                socketClosed.onError(t);
            }
        }

        private Flowable<Void> handleRequest(BiFunction<Integer, Request, Flowable<Response>> handler,
                                             LdapMessage requestMessage) {
            Request request = requestMessage.getProtocolOp();

            try {
                Flowable<Response> responses = handler.apply(requestMessage.getMessageId(), request);
                return new FlowableWrite(ldapSocket, requestMessage, responses);
            } catch (Throwable e) {
                // A handler that throws synchronously is treated like one returning an error, so
                // the client gets an error result instead of losing the connection.
                return new FlowableWrite(ldapSocket, requestMessage,
                        Flowable.error(LdapException.newLdapException(e)));
            }
        }

        @Override
        public Completable onClose() {
            return socketClosed;
        }

        @Override
        public void disconnect() {
            ldapSocket.close();
        }

        @Override
        public void disconnect(final ResultCode resultCode, final CharSequence diagnosticMessage) {
            // Sends the LDAP notice of disconnection, then closes the socket. onErrorComplete
            // makes the close happen even if the notice cannot be written.
            sendUnsolicitedNotification(
                    Responses.newGenericExtendedResult(resultCode).setOid("1.3.6.1.4.1.1466.20036")
                                                        .setDiagnosticMessage(diagnosticMessage))
                    .onErrorComplete()
                    .doOnComplete(ldapSocket::close)
                    .subscribe();
        }

        @Override
        public InetSocketAddress getLocalAddress() {
            return ldapSocket.getLocalAddress();
        }

        @Override
        public InetSocketAddress getRemoteAddress() {
            return ldapSocket.getRemoteAddress();
        }

        @Override
        public int getSecurityStrengthFactor() {
            // The strength is the higher of the TLS cipher key size and the SASL layer strength.
            // It is 0 when neither protects the connection.
            return Math.max(getSslSecurityStrengthFactor(), getSaslSecurityStrengthFactor());
        }

        private int getSslSecurityStrengthFactor() {
            final ProxyProtocolHeader header = getProxyProtocolHeader();
            // A proxy protocol header that reports TLS takes precedence over the local SSL
            // session, because TLS ended at the proxy. A header without a cipher name gives 0.
            if (header != null && header.isSsl()) {
                final String cipher = header.getSslCipher();
                return cipher != null ? getCipherKeySize(header.getSslCipher()) : 0;
            }
            final SSLSession sslSession = getSslSession();
            return sslSession != null ? getCipherKeySize(sslSession.getCipherSuite()) : 0;
        }

        private int getCipherKeySize(String cipherString) {
            // The first entry whose name fragment is contained in the suite name wins. For
            // example, "TLS_AES_128_GCM_SHA256" gives 128. A suite matching no entry gives 0.
            for (final Object[] cipher : CIPHER_KEY_SIZES) {
                if (cipherString.contains((String) cipher[0])) {
                    return (Integer) cipher[1];
                }
            }
            return 0;
        }

        private int getSaslSecurityStrengthFactor() {
            String qop = (String) ldapSocket.getSaslNegotiatedProperty(Sasl.QOP);
            // Integrity without confidentiality counts as 1. Confidentiality maps the negotiated
            // strength to 40, 56 or 128. Any other QOP or strength gives 0.
            if ("auth-int".equalsIgnoreCase(qop)) {
                return 1;
            } else if ("auth-conf".equalsIgnoreCase(qop)) {
                String negStrength = (String) ldapSocket.getSaslNegotiatedProperty(Sasl.STRENGTH);
                if ("low".equalsIgnoreCase(negStrength)) {
                    return 40;
                } else if ("medium".equalsIgnoreCase(negStrength)) {
                    return 56;
                } else if ("high".equalsIgnoreCase(negStrength)) {
                    return 128;
                }
            }
            return 0;
        }

        @Override
        public SSLSession getSslSession() {
            return ldapSocket.getSslSession();
        }

        @Override
        public Completable sendUnsolicitedNotification(final ExtendedResult notification) {
            // Unsolicited notifications always use message id 0.
            return ldapSocket.write(LdapMessage.newResponseMessage(0, notification));
        }

        @Override
        public ProxyProtocolHeader getProxyProtocolHeader() {
            return ldapSocket.getProxyProtocolHeader();
        }
    }

    /**
     * Flowable writing the responses of one request back to the client through the socket.
     */
    private static final class FlowableWrite extends Flowable<Void> {
        private final LdapSocket socket;
        private final LdapMessage request;
        private final Flowable<Response> responses;

        private FlowableWrite(LdapSocket socket, LdapMessage request, Flowable<Response> responses) {
            this.socket = socket;
            this.request = request;
            this.responses = responses;
        }

        @Override
        protected void subscribeActual(Subscriber<? super Void> subscriber) {
            responses.subscribe(new FlowableWriteSubscriber(socket, request, subscriber));
        }
    }

    /**
     * Subscriber performing the write of the request responses back to the client via the socket.
     * <p>
     * Responses are requested from the upstream {@link Flowable} in small batches: {@code PREFETCH} on
     * subscription, then {@code LIMIT} more each time {@code LIMIT} writes have been acknowledged.
     * The downstream {@link Subscriber#onComplete()} is sent only once the upstream completed and
     * all pending writes have been acknowledged.
     */
    private static final class FlowableWriteSubscriber extends AtomicReference<Subscription> implements
                                                                                              FlowableSubscriber<Response>,
                                                                                              Subscription {
        // Flag set in the pending messages count once the upstream has completed
        private static final int COMPLETED = 1 << 24;
        private static final int PREFETCH = 4; // Number of responses requested on subscription.
        private static final int LIMIT = PREFETCH - 1;
        private final LdapSocket socket;
        private final LdapMessage request;
        private final boolean dropUnexpectedResponses;
        private final Subscriber<? super Void> downstream;
        /**
         * Holds the number of writes not yet acknowledged in its low bits, plus the COMPLETED bit
         * once the upstream ends. It equals exactly COMPLETED only when the upstream is done and
         * no write is pending, which is when downstream completes. The pending count stays a
         * handful of writes, far below the flag bit.
         */
        private final AtomicInteger pendingMessagesCount = new AtomicInteger();
        private final RequestMoreOnCompletion requestMoreOnCompletion = new RequestMoreOnCompletion();

        private final class RequestMoreOnCompletion implements CompletableObserver {
            private int current = 1;

            @Override
            public void onSubscribe(final Disposable d) {
            }

            @Override
            public void onComplete() {
                // Counts acknowledged writes from 1 to LIMIT. Every LIMIT-th acknowledgement asks
                // for LIMIT more and starts again at 1. With PREFETCH 4 and LIMIT 3, acks 1 and 2
                // only count, ack 3 requests 3 more, so a few responses stay in flight while the
                // socket is busy.
                current = current == LIMIT ? requestMoreFromUpstream() : current + 1;
                // Reaching exactly COMPLETED means the upstream already completed and this was the
                // last pending write.
                if (pendingMessagesCount.decrementAndGet() == COMPLETED && trySetDone()) {
                    downstream.onComplete();
                }
            }

            private int requestMoreFromUpstream() {
                get().request(LIMIT);
                return 1;
            }

            @Override
            public void onError(final Throwable t) {
                // A failed write ends this request. Downstream gets completion rather than an
                // error, so with flatMap not delaying errors, one failed write does not end the
                // whole session's request stream.
                final Subscription subscription = getAndSet(SubscriptionHelper.CANCELLED);
                if (subscription != SubscriptionHelper.CANCELLED) {
                    // Let the upstream drain, its remaining responses are no longer written
                    subscription.request(Long.MAX_VALUE);
                    downstream.onComplete();
                }
            }
        }

        private FlowableWriteSubscriber(LdapSocket socket, LdapMessage request, Subscriber<? super Void> downstream) {
            this.socket = socket;
            this.request = request;
            this.dropUnexpectedResponses = !request.getProtocolOp().getType().hasResponse();
            this.downstream = downstream;
        }

        @Override
        public void onSubscribe(Subscription s) {
            // setOnce ignores a second subscription. Downstream must get its subscription before
            // upstream demand starts, because a completion can reach downstream.onComplete while
            // s.request is still running.
            if (SubscriptionHelper.setOnce(this, s)) {
                downstream.onSubscribe(this);
                s.request(PREFETCH);
            }
        }

        @Override
        public void onNext(final Response response) {
            // The request type expects no response, such as an abandon or unbind. Any response is
            // treated as a protocol error: it is logged, the connection is closed, and nothing is
            // written.
            if (dropUnexpectedResponses) {
                Loggers.PROTOCOL_LDAP_SERVER.warn(CoreMessages.WARN_DROPPED_UNEXPECTED_RESPONSE, request, response);
                socket.closeWithReason(new IOException("Got an unexpected response for a '"
                        + request.getProtocolOp().getClass().getSimpleName() + "' request.")).subscribe();
                return;
            }
            // After a write failure or cancellation the upstream is only being drained, so its
            // responses are discarded.
            if (get() == SubscriptionHelper.CANCELLED) {
                return;
            }
            pendingMessagesCount.incrementAndGet();
            socket.write(request.newResponseMessage(response)).subscribe(requestMoreOnCompletion);
        }

        @Override
        public void onError(final Throwable t) {
            // An upstream failure becomes the result of an LdapException, written as a final
            // response, so the client still gets an answer for this message id.
            onNext(LdapException.newLdapException(t).getResult());
            onComplete();
        }

        @Override
        public void onComplete() {
            // Marks the upstream as done. If no writes are pending, completion happens here.
            // Otherwise the last write acknowledgement completes it.
            if (pendingMessagesCount.updateAndGet(pending -> pending | COMPLETED) == COMPLETED) {
                if (trySetDone()) {
                    downstream.onComplete();
                }
            }
        }

        private boolean trySetDone() {
            // Exactly one of the completion paths wins the swap to CANCELLED, so
            // downstream.onComplete is called at most once.
            return getAndSet(SubscriptionHelper.CANCELLED) != SubscriptionHelper.CANCELLED;
        }

        @Override
        public void request(final long n) {
            // Do not propagate request upstream.
        }

        @Override
        public void cancel() {
            // Only the first cancel or finish drains the upstream. Later calls find CANCELLED and
            // do nothing.
            final Subscription subscription = getAndSet(SubscriptionHelper.CANCELLED);
            if (subscription != SubscriptionHelper.CANCELLED) {
                // Let the upstream drain, its remaining responses are no longer written
                subscription.request(Long.MAX_VALUE);
            }
        }
    }
}
