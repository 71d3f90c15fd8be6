/*
 * Builds a reactive LDAP client that opens connections to one host and port and runs requests over
 * them. Each subscription to the connector opens a transport socket, wraps it in an inner socket
 * class, optionally sends StartTLS and then a bind, and starts keep-alives once that handshake
 * succeeds. The inner class reads every incoming message, groups messages by message id, and hands
 * each group to the request that registered that id. Timeouts come from four TimeoutSchedulers
 * that are reference counted by the client, by each pending connect and by each open socket. The
 * schedulers are closed only when the last of those holders releases them.
 */
package org.braledex.opendj.ldap;

import static com.braledex.opendj.ldap.CoreMessages.ERR_BIND_OR_START_TLS_CONNECTION_TIMEOUT;
import static com.braledex.opendj.ldap.CoreMessages.ERR_REQUEST_TIMEOUT;
import static com.braledex.opendj.ldap.CoreMessages.LDAPCLIENT_CLOSING_ACTIVE_CONNECTIONS;
import static com.braledex.opendj.ldap.CoreMessages.LDAP_CLIENT_CLOSE_CALLED;
import static com.braledex.opendj.util.StaticUtils.DEFAULT_SCHEDULER;
import static java.lang.Math.min;
import static java.time.Clock.systemDefaultZone;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.braledex.i18n.slf4j.Loggers.PROTOCOL_LDAP_CLIENT;
import static org.braledex.opendj.ldap.LdapClients.CONNECT_TIMEOUT;
import static org.braledex.opendj.ldap.LdapClients.DECODE_OPTIONS;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_AUTHN_BIND_REQUEST;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_AUTHN_BIND_REQUEST_FACTORY;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_KEEP_ALIVE_ENABLED;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_KEEP_ALIVE_INTERVAL;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_KEEP_ALIVE_SCHEDULER;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_KEEP_ALIVE_SEARCH_REQUEST;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_KEEP_ALIVE_TIMEOUT;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_REQUEST_TIMEOUT;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_SSL_USE_STARTTLS;
import static org.braledex.opendj.ldap.LdapClients.SSL_OPTIONS;
import static org.braledex.opendj.ldap.LdapException.newLdapException;
import static org.braledex.opendj.ldap.ResultCode.CLIENT_SIDE_CONNECT_ERROR;
import static org.braledex.opendj.ldap.ResultCode.CLIENT_SIDE_DECODING_ERROR;
import static org.braledex.opendj.ldap.ResultCode.CLIENT_SIDE_SERVER_DOWN;
import static org.braledex.opendj.ldap.ResultCode.CLIENT_SIDE_TIMEOUT;
import static org.braledex.opendj.ldap.ResultCode.CLIENT_SIDE_USER_CANCELLED;
import static org.braledex.opendj.ldap.messages.LdapMessage.newLdapMessage;
import static org.braledex.util.time.Duration.duration;

import com.braledex.opendj.ldap.CoreMessages;
import io.reactivex.rxjava3.internal.subscriptions.EmptySubscription;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.CompletableEmitter;
import io.reactivex.rxjava3.core.CompletableOnSubscribe;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.core.SingleSource;
import io.reactivex.rxjava3.flowables.GroupedFlowable;
import io.reactivex.rxjava3.processors.FlowableProcessor;
import io.reactivex.rxjava3.processors.MulticastProcessor;
import io.reactivex.rxjava3.subjects.CompletableSubject;

import java.io.EOFException;
import java.net.InetSocketAddress;
import java.time.Clock;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import net.jcip.annotations.GuardedBy;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.slf4j.Loggers;
import org.braledex.opendj.io.LdapSocket;
import org.braledex.opendj.io.RxSocket;
import org.braledex.opendj.io.RxTransport;
import org.braledex.opendj.io.rx.RxIo;
import org.braledex.opendj.ldap.messages.AbandonRequest;
import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.ExtendedRequest;
import org.braledex.opendj.ldap.messages.ExtendedResult;
import org.braledex.opendj.ldap.messages.LdapMessage;
import org.braledex.opendj.ldap.messages.ProtocolOp;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Request.RequestType;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.Responses;
import org.braledex.opendj.ldap.messages.Result;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.messages.StartTlsExtendedRequest;
import org.braledex.opendj.ldap.messages.UnbindRequest;
import org.braledex.opendj.security.SslOptions;
import org.braledex.util.Options;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.time.Duration;
import org.reactivestreams.Subscriber;

/**
 * Client-wide state shared by all sockets it opens: the options read once in the constructor, the
 * timeout schedulers with their reference count, and the count of valid connections that close()
 * reports.
 */
final class LdapClientImpl implements LdapClient {
    /**
     * Read by the sockets for response timestamps and keep-alive deadlines; setClock also pushes a
     * replacement clock into all four schedulers so that the timestamps and the timeouts agree.
     */
    @VisibleForTesting
    Clock clock = systemDefaultZone();

    private final String host;
    private final int port;

    private final SslOptions sslOptions;
    private final boolean sslUseStartTls;

    /**
     * Flipped once by close(), after which acquireSchedulers refuses new connects and new sockets.
     */
    private final AtomicBoolean isClosed = new AtomicBoolean();
    /**
     * Raised when a socket's handshake succeeds and lowered when such a socket is closed, so
     * close() can log how many connections are still open.
     */
    private final AtomicInteger validConnectionCount = new AtomicInteger();
    /**
     * Counts the holders of the four timeout schedulers: the client itself, each connect in
     * progress and each socket whose reader has not yet failed. The schedulers close when it
     * reaches zero.
     */
    private final AtomicInteger referenceCount = new AtomicInteger();

    private final RxTransport<LdapMessage, LdapSocket> transport;
    /**
     * Built once and returned by every connect() call; each subscription opens a new connection.
     */
    private final Single<LdapClientSocket> clientSocketConnector;

    /**
     * Null when pre-authentication is off; otherwise it supplies the bind request for each
     * handshake, and send then rejects any further bind on that socket.
     */
    private final Supplier<BindRequest> bindRequestFactory;

    /**
     * Deadline for bind and StartTLS requests. It uses the request timeout, or the keep-alive
     * interval when the request timeout is zero.
     */
    private final Flowable<LdapMessage> bindOrTlsTimeoutMonitor;

    private final boolean keepAliveEnabled;
    /**
     * A private copy limited to one entry. send recognises keep-alives by identity with this
     * instance so that it can pick keepAliveTimeoutMonitor for them.
     */
    private final SearchRequest keepAliveSearchRequest;
    private final TimeoutScheduler keepAliveTimeoutScheduler;
    /**
     * Never more than a non-zero request timeout. For example, a request timeout of 3000 ms and a
     * keep-alive timeout of 10000 ms give 3000 ms; a request timeout of 0 leaves the keep-alive
     * timeout at 10000 ms.
     */
    private final long keepAliveTimeoutMs;
    /**
     * Fails a keep-alive search with CLIENT_SIDE_SERVER_DOWN, so that closeSocketOnClientError
     * treats the missing answer as a dead server.
     */
    private final Flowable<LdapMessage> keepAliveTimeoutMonitor;
    private final TimeoutScheduler keepAliveIntervalScheduler;
    private final long keepAliveIntervalMs;

    private final TimeoutScheduler connectionTimeoutScheduler;

    private final TimeoutScheduler requestTimeoutScheduler;
    private final Flowable<LdapMessage> requestTimeoutMonitor;

    private final DecodeOptions decodeOptions;

    /**
     * Reads every option up front and builds the shared timeout monitors. It takes the client's
     * own scheduler reference and then assembles the connect pipeline, which runs only when
     * connect() is subscribed.
     */
    LdapClientImpl(final String host, final int port, final Options options) {
        this.host = host;
        this.port = port;
        decodeOptions = options.get(DECODE_OPTIONS);
        sslUseStartTls = options.get(LDAP_CLIENT_SSL_USE_STARTTLS);
        sslOptions = options.get(SSL_OPTIONS);

        final Duration connectTimeout = options.get(CONNECT_TIMEOUT);
        connectionTimeoutScheduler = newTimeoutScheduler(options, connectTimeout);
        // Used only by the connect pipeline, so a connection must finish its TCP connect, TLS and
        // handshake within the connect timeout.
        final Flowable<Object> connectTimeoutMonitor = timeout(connectionTimeoutScheduler,
                errorNoStack(CLIENT_SIDE_CONNECT_ERROR,
                        CoreMessages.LDAP_CONNECTION_CONNECT_TIMEOUT.get(
                                new InetSocketAddress(host, port), connectTimeout.to(MILLISECONDS))));

        final Duration requestTimeout = options.get(LDAP_CLIENT_REQUEST_TIMEOUT);
        long requestTimeoutMs = requestTimeout.to(MILLISECONDS);
        requestTimeoutScheduler = newTimeoutScheduler(options, requestTimeout);
        // Built from TimeoutScheduler periods. A period of zero makes timeout() never fire, so a
        // request timeout of 0 means requests wait without limit.
        requestTimeoutMonitor = timeout(requestTimeoutScheduler, newRequestTimeoutException(requestTimeoutMs));

        keepAliveEnabled = options.get(LDAP_CLIENT_KEEP_ALIVE_ENABLED);
        // The size limit of 1 keeps keep-alive answers down to one entry at most.
        keepAliveSearchRequest =
                Requests.copyOfSearchRequest(options.get(LDAP_CLIENT_KEEP_ALIVE_SEARCH_REQUEST))
                .setSizeLimit(1);
        final Duration keepAliveInterval = options.get(LDAP_CLIENT_KEEP_ALIVE_INTERVAL);
        keepAliveIntervalMs = keepAliveInterval.to(MILLISECONDS);
        keepAliveIntervalScheduler = newTimeoutScheduler(options, keepAliveInterval);
        // When the request timeout is 0 (unlimited), min would give 0 and turn keep-alive timeouts
        // off, so the keep-alive timeout option is used alone.
        keepAliveTimeoutMs = requestTimeoutMs == 0
                ? options.get(LDAP_CLIENT_KEEP_ALIVE_TIMEOUT).to(MILLISECONDS)
                : min(requestTimeoutMs, options.get(LDAP_CLIENT_KEEP_ALIVE_TIMEOUT).to(MILLISECONDS));
        keepAliveTimeoutScheduler = newTimeoutScheduler(options, duration(keepAliveTimeoutMs, MILLISECONDS));
        keepAliveTimeoutMonitor = timeout(keepAliveTimeoutScheduler,
                errorNoStack(CLIENT_SIDE_SERVER_DOWN,
                        CoreMessages.KEEP_ALIVE_TIMEOUT.get(keepAliveTimeoutMs)));

        // Pre-authentication decides whether performHandshake sends a bind. A bind request that
        // differs by identity from the option's default wins over the factory option.
        if (options.get(LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION)) {
            final BindRequest bindRequest = options.get(LDAP_CLIENT_AUTHN_BIND_REQUEST);
            // This is an identity comparison, so only the default instance itself counts as unset;
            // an equal but separate request is treated as supplied.
            if (bindRequest != LDAP_CLIENT_AUTHN_BIND_REQUEST.getDefaultValue()) {
                // Always reuse and copy the same bind request.
                final BindRequest copyOfBindRequest = Requests.copyOfBindRequest(bindRequest);
                bindRequestFactory = () -> copyOfBindRequest;
            } else {
                bindRequestFactory = options.get(LDAP_CLIENT_AUTHN_BIND_REQUEST_FACTORY);
            }
        } else {
            bindRequestFactory = null;
        }

        // With both the request timeout and the keep-alive interval at zero, binds and StartTLS
        // never time out.
        bindOrTlsTimeoutMonitor = (requestTimeoutMs != 0)
                ? timeout(requestTimeoutScheduler, newBindOrStartTlsTimeoutException(requestTimeoutMs))
                : timeout(keepAliveIntervalScheduler, newBindOrStartTlsTimeoutException(keepAliveIntervalMs));

        // This is the client's own reference, which close() gives back; it keeps the schedulers
        // open between connections.
        acquireSchedulers();

        transport = RxIo.ldapTransportFromOptions(options);
        // With StartTLS the TCP connection must start in clear text, so the SSL options are reset
        // for connect; the StartTLS request sent in performHandshake carries sslOptions instead.
        final Options connectOptions = sslUseStartTls ? Options.copyOf(options).reset(SSL_OPTIONS) : options;
        // Order matters here. Only transport failures pass through toLdapException. The handshake
        // runs under the connect timeout, and keep-alive starts only on success. delaySubscription
        // takes a scheduler reference before each connect, and doFinally returns it when that
        // connect ends either way.
        clientSocketConnector = transport.connect(host, port, connectOptions)
                .onErrorResumeNext(LdapClientImpl::toLdapException)
                .map(socket -> new LdapClientSocketImpl(socket))
                .flatMap(this::performHandshake)
                .takeUntil(connectTimeoutMonitor)
                .doOnSuccess(LdapClientSocketImpl::startKeepAlive)
                .doFinally(this::releaseSchedulers)
                .delaySubscription(Completable.fromAction(this::acquireSchedulers))
                .cast(LdapClientSocket.class);
    }

    /**
     * Increments before checking isClosed, so a close() racing with this call cannot close the
     * schedulers while this caller still holds them. On a closed client it undoes the increment
     * and throws; inside connect(), Completable.fromAction turns that throw into an error.
     */
    private void acquireSchedulers() {
        referenceCount.incrementAndGet();
        if (isClosed.get()) {
            releaseSchedulers();
            throw new IllegalStateException("Attempted to get a connection on closed factory");
        }
    }

    /**
     * Maps connect failures to CLIENT_SIDE_CONNECT_ERROR. It unwraps an ExecutionException to its
     * cause when there is one and gives SSL failures a handshake-specific message.
     */
    private static SingleSource<? extends LdapSocket> toLdapException(final Throwable t) {
        Throwable throwable = t instanceof ExecutionException ? (t.getCause() != null ? t.getCause() : t) : t;
        if (throwable instanceof SSLException) {
            return Single.error(newLdapException(CLIENT_SIDE_CONNECT_ERROR,
                    CoreMessages.LDAP_CONNECTION_SSL_HANDSHAKE_ERROR.get(throwable), throwable));
        }
        return Single.error(newLdapException(CLIENT_SIDE_CONNECT_ERROR, throwable.getMessage(), throwable));
    }

    /**
     * True once the client and every connect and socket have released their references.
     */
    @VisibleForTesting
    boolean areSchedulersReleased() {
        return referenceCount.get() == 0;
    }

    /**
     * Only the first call does anything. Open sockets are not closed here; the transport is
     * closed, and the schedulers stay open until those sockets and pending connects release their
     * references.
     */
    @Override
    public void close() {
        if (isClosed.compareAndSet(false, true)) {
            final int count = validConnectionCount.get();
            if (count > 0) {
                PROTOCOL_LDAP_CLIENT.info(LDAPCLIENT_CLOSING_ACTIVE_CONNECTIONS, this, count);
            }
            transport.close();
            releaseSchedulers();
        }
    }

    /**
     * Whoever brings the count to zero closes all four schedulers; a later acquire finds isClosed
     * set, since close() drops the client's own reference.
     */
    private void releaseSchedulers() {
        if (referenceCount.decrementAndGet() == 0) {
            keepAliveIntervalScheduler.close();
            keepAliveTimeoutScheduler.close();
            requestTimeoutScheduler.close();
            connectionTimeoutScheduler.close();
        }
    }

    @Override
    public Single<LdapClientSocket> connect() {
        return clientSocketConnector;
    }

    /**
     * Sends StartTLS first so that the bind travels over the secured channel, then the bind, and
     * each waits for its response through send. The socket is closed if the handshake fails or the
     * subscriber disposes it, for example on connect timeout.
     */
    private Single<LdapClientSocketImpl> performHandshake(final LdapClientSocketImpl socket) {
        // StartTLS needs both SSL options and the StartTLS flag; SSL options without the flag mean
        // the transport itself was opened as LDAPS.
        final boolean performStartTls = sslOptions != null && sslUseStartTls;
        final Completable startTls = performStartTls
                ? socket.send(Requests.newStartTlsExtendedRequest(sslOptions)).ignoreElements()
                : Completable.complete();

        // The factory is called once per handshake, so a factory can hand out a fresh bind request
        // for each connection.
        final boolean performBind = bindRequestFactory != null;
        final Completable bind = performBind
                ? socket.send(bindRequestFactory.get()).ignoreElements()
                : Completable.complete();

        return startTls
                .andThen(bind)
                .andThen(Single.just(socket))
                .doOnDispose(socket::close)
                .doOnError(error -> socket.close());
    }

    @Override
    public String toString() {
        return "LdapClient(host=" + host + ", port=" + port + ", protocol=" + protocol() + ")";
    }

    /**
     * Derived from the same two fields that decide between LDAPS, StartTLS and plain connects, so
     * the label always matches the connect path.
     */
    private String protocol() {
        if (sslOptions == null) {
            return "LDAP (clear-text)";
        } else if (sslUseStartTls) {
            return "LDAP+StartTLS";
        } else {
            return "LDAPS";
        }
    }

    /**
     * Used so that tests can drive timestamps and every scheduler from one controllable clock.
     */
    @VisibleForTesting
    LdapClientImpl setClock(final Clock clock) {
        this.clock = clock;
        this.requestTimeoutScheduler.setClock(clock);
        this.connectionTimeoutScheduler.setClock(clock);
        this.keepAliveIntervalScheduler.setClock(clock);
        this.keepAliveTimeoutScheduler.setClock(clock);
        return this;
    }

    /**
     * All four schedulers are built from the keep-alive scheduler option, passed through
     * DEFAULT_SCHEDULER.acquireIfNull, and differ only in their period.
     */
    private static TimeoutScheduler newTimeoutScheduler(final Options options, final Duration timeout) {
        return new TimeoutScheduler(DEFAULT_SCHEDULER.acquireIfNull(options.get(LDAP_CLIENT_KEEP_ALIVE_SCHEDULER)),
                timeout);
    }

    /**
     * Returns a Flowable that stays silent until the scheduler's period has elapsed after
     * subscription and then plays onTimeout, usually an error. Callers use it with takeUntil, so
     * that error ends the watched stream. Cancelling the subscription removes the scheduled task.
     */
    static <T> Flowable<T> timeout(final TimeoutScheduler scheduler, final Flowable<T> onTimeout) {
        final long timeoutMs = scheduler.getPeriodMillis();
        // A zero period means no timeout, so the returned stream never emits and takeUntil never
        // cuts the watched stream.
        if (timeoutMs == 0) {
            return Completable.never().andThen(onTimeout);
        }
        // Each subscriber gets its own deadline, measured from the moment it subscribes rather
        // than when the monitor was built. This lets one monitor instance be shared by all
        // requests.
        final class TimeoutMonitor implements CompletableOnSubscribe {
            @Override
            public void subscribe(final CompletableEmitter emitter) {
                // For example, a scheduler reading 10000 with a 3000 ms period gives a deadline of
                // 13000.
                final long deadline = scheduler.now() + timeoutMs;
                final TimeoutScheduler.TimeoutEventListener task = newTimeoutTask(deadline, emitter::onComplete);
                scheduler.scheduleAtFixedRate(task);
                // Removes the task when the watched stream ends first, so completed requests leave
                // no pending timeout.
                emitter.setCancellable(() -> scheduler.removeScheduledTask(task));
            }
        }
        return Completable.create(new TimeoutMonitor()).andThen(onTimeout);
    }

    /**
     * The task answers true while now is before the deadline. At or after the deadline it runs the
     * action and answers false.
     */
    private static TimeoutScheduler.TimeoutEventListener newTimeoutTask(final long deadline,
            final Runnable action) {
        final class TimeoutTask implements TimeoutScheduler.TimeoutEventListener {

            @Override
            public boolean checkForTimeout(final long now) {
                if (now < deadline) {
                    return true;
                }
                action.run();
                return false;
            }
        }
        return new TimeoutTask();
    }

    /**
     * StartTLS is an extended request, so the OID check tells it apart from other extended
     * operations such as cancel.
     */
    private static boolean isBindOrStartTls(final Request request) {
        return RequestType.BIND.equals(request.getType())
                || RequestType.EXTENDED.equals(request.getType()) && StartTlsExtendedRequest.OID.equals(
                        ((ExtendedRequest) request).getOid());
    }

    private static <T> Flowable<T> newBindOrStartTlsTimeoutException(final long requestTimeoutMs) {
        return errorNoStack(CLIENT_SIDE_TIMEOUT, ERR_BIND_OR_START_TLS_CONNECTION_TIMEOUT.get(requestTimeoutMs));
    }

    static <T> Flowable<T> newRequestTimeoutException(final long requestTimeoutMs) {
        return errorNoStack(CLIENT_SIDE_TIMEOUT, ERR_REQUEST_TIMEOUT.get(requestTimeoutMs));
    }

    /**
     * Matches extended results that carry one fixed OID; the read pipeline treats these as a
     * server notice that the connection is ending.
     */
    private static boolean isNoticeOfDisconnection(final ProtocolOp protocolOp) {
        return protocolOp instanceof ExtendedResult
                && "1.3.6.1.4.1.1466.20036".equals(((ExtendedResult) protocolOp).getOid());
    }

    /**
     * The monitors built once in the constructor reuse the same exception instance for every
     * request. A stack trace captured here would only show client construction, so it is cleared.
     */
    static <T> Flowable<T> errorNoStack(final ResultCode rc, final LocalizableMessage msg) {
        final LdapException error = newLdapException(rc, msg);
        error.setStackTrace(new StackTraceElement[0]);
        return Flowable.error(error);
    }

    /**
     * One connection. A single read loop routes incoming messages by message id to the request
     * that registered it; send registers a request and writes it. Bind and StartTLS requests are
     * counted under clientStateLock so that keep-alives and unbind stay out of their way.
     */
    private final class LdapClientSocketImpl implements LdapClientSocket {
        // All LDAP protocol op types are positive, so -2 can be safely used to mark fake abandon results.
        private static final byte FAKE_OP_TYPE_ABANDON_RESULT = -2;

        private final LdapSocket ldapSocket;

        /**
         * Starts at 1 because id 0 is taken by unsolicited notifications, registered in the
         * constructor.
         */
        private final AtomicInteger messageIdSeq = new AtomicInteger(1);
        private final ConnectionState state = new ConnectionState();
        /**
         * Completes or fails when the read loop ends; every response stream takes until it, so
         * pending requests fail with the socket's read error.
         */
        private final CompletableSubject ldapSocketState = CompletableSubject.create();
        private final Flowable<LdapMessage> ldapSocketStateFlowable = ldapSocketState.toFlowable();
        /**
         * Fake abandon results are merged into the read stream so that groupBy routes each one to
         * the abandoned request's group; serialization lets onNext come from any writing thread.
         */
        private final FlowableProcessor<LdapMessage> fakeAbandonResults;

        /**
         * Maps a message id to the subscriber waiting for its group. Each entry is removed as soon
         * as its group arrives.
         */
        private final ConcurrentHashMap<Integer, Consumer<Flowable<LdapMessage>>> activeResponseStreams =
                new ConcurrentHashMap<>();

        /**
         * With a bind factory set, this lets exactly one bind through per socket, which is the
         * handshake's own bind.
         */
        private final AtomicBoolean acceptBind = new AtomicBoolean(true);

        /**
         * Zero until the first message is read; handleConnectivityErrors uses that to tell
         * failures before any response from later ones.
         */
        private volatile long lastResponseTimestamp;

        /** Set once startKeepAlive has counted this socket as a valid connection. */
        private volatile boolean isCountedAsValid;

        /**
         * Guards bindOrStartTlsInProgress and keepAliveResponse, and makes close0 atomic with
         * respect to both.
         */
        private final Object clientStateLock = new Object();

        /**
         * The number of bind or StartTLS requests currently in flight. While it is above zero, no
         * keep-alive is sent and close skips the unbind write.
         */
        @GuardedBy("clientStateLock")
        private int bindOrStartTlsInProgress;

        /**
         * The most recent keep-alive's completion, which bind and StartTLS wait on so they are not
         * written while a keep-alive search is outstanding.
         */
        private Completable keepAliveResponse = Completable.complete();

        /**
         * Subscribes the read loop immediately, so responses are routed from the first byte. It
         * also takes the socket's scheduler reference, which handleSocketReadError gives back.
         */
        LdapClientSocketImpl(final LdapSocket ldapSocket) {
            this.ldapSocket = ldapSocket;
            // startUnbounded lets the processor accept fake results before any subscriber requests
            // them.
            final MulticastProcessor<LdapMessage> multicast = MulticastProcessor.create();
            multicast.startUnbounded();
            this.fakeAbandonResults = multicast.toSerialized();

            // Swallows errors so that a failing read loop does not raise on this notification
            // subscriber.
            activeResponseStreams.put(0, response ->
                    response.onErrorComplete()
                            .subscribe(this::handleUnsolicitedNotification));

            // Every message is timestamped before any filtering. Disconnect notices are dropped
            // after triggering a close, and read errors are mapped to LDAP errors before grouping.
            // Grouping delays errors so that groups already delivered get their pending messages
            // first.
            ldapSocket.read()
                    .filter(this::timestampAndInterceptDisconnectNotifications)
                    .onErrorResumeNext(this::handleConnectivityErrors)
                    .mergeWith(fakeAbandonResults)
                    .groupBy(LdapMessage::getMessageId, true)
                    .subscribe(this::setResponseStream, this::handleSocketReadError);

            // The matching release is in handleSocketReadError, so a socket holds the schedulers
            // until its read loop ends.
            acquireSchedulers();
        }

        /**
         * Counts any message, including a disconnect notice, as proof that the server is alive for
         * keep-alive purposes.
         */
        private boolean timestampAndInterceptDisconnectNotifications(final LdapMessage message) {
            lastResponseTimestamp = clock.millis();

            if (isNoticeOfDisconnection(message.getProtocolOp())) {
                // Closes with the notice's result as the reason; the read loop then ends and
                // handleSocketReadError reports the error.
                ldapSocket.closeWithReason(newLdapException((Result) message.getProtocolOp())).subscribe();
                return false;
            } else {
                return true;
            }
        }

        /**
         * An EOF is RxSocket.REMOTE_CLOSE when the server closed the connection (SERVER_DOWN); any
         * other EOF means a local close (USER_CANCELLED).
         */
        private Flowable<LdapMessage> handleConnectivityErrors(final Throwable t) {
            // EOF is checked first so that closes are never reported as decoding or handshake
            // errors.
            if (t instanceof EOFException) {
                return Flowable.error(newLdapException(t == RxSocket.REMOTE_CLOSE ? CLIENT_SIDE_SERVER_DOWN : CLIENT_SIDE_USER_CANCELLED));
            } else {
                LdapException e;
                if (t instanceof DecodeException) {
                    e = newLdapException(CLIENT_SIDE_DECODING_ERROR, t);
                } else if (t instanceof SSLHandshakeException) {
                    e = newLdapException(CLIENT_SIDE_CONNECT_ERROR, t);
                } else {
                    e = newLdapException(t);
                }

                // A connection error before any response on a clear-text socket often means the
                // server expects TLS, so the result is replaced with CLIENT_SIDE_CONNECT_ERROR and
                // a hint to that effect.
                if (this.lastResponseTimestamp == 0
                        && sslOptions == null
                        && e instanceof ConnectionException) {
                    e = newLdapException(
                            Responses.copyOfResult(e.getResult())
                            .setResultCode(CLIENT_SIDE_CONNECT_ERROR)
                            .setDiagnosticMessage(
                                    CoreMessages.ERR_SECURED_COMMUNICATION_MIGHT_BE_REQUIRED.get()));
                }

                return Flowable.error(e);
            }
        }

        /**
         * Only extended results are passed to the connection state; any other message on id 0 is
         * logged and dropped.
         */
        private void handleUnsolicitedNotification(final LdapMessage message) {
            final ProtocolOp protocolOp = message.getProtocolOp();
            if (protocolOp instanceof ExtendedResult) {
                state.handleUnsolicitedNotification((ExtendedResult) protocolOp);
            } else {
                PROTOCOL_LDAP_CLIENT.debug(
                        "Received and ignored an unsolicited notification message from the server with an unexpected type '%d'",
                        message.getProtocolOpType());
            }
        }

        /**
         * Called once per new message id seen on the read stream; only ids registered by send or
         * the constructor have a taker.
         */
        private void setResponseStream(final GroupedFlowable<Integer, LdapMessage> responseStream) {
            final Consumer<Flowable<LdapMessage>> pending =
                    activeResponseStreams.remove(responseStream.getKey());
            if (pending != null) {
                pending.accept(responseStream);
            } else {
                PROTOCOL_LDAP_CLIENT.debug(
                        "Received and ignored a message from the server with an unexpected message id '%d'",
                        responseStream.getKey());
                // An unclaimed group must still be subscribed, or groupBy would hold its messages;
                // the subscription is disposed at once so they are discarded.
                responseStream.onErrorComplete().subscribe().dispose();
            }
        }

        /**
         * Ends the socket: gives back its scheduler reference, notifies listeners through the
         * connection state, and fails ldapSocketState so every open response stream errors.
         */
        private void handleSocketReadError(final Throwable error) {
            releaseSchedulers();
            LdapException exception = newLdapException(error);
            state.handleConnectionError(isNoticeOfDisconnection(exception.getResult()), exception);
            ldapSocketState.onError(error);
        }

        /**
         * A socket counts as a valid connection only once its handshake succeeds, and close0
         * decrements the count of such a socket.
         */
        void startKeepAlive() {
            isCountedAsValid = true;
            validConnectionCount.incrementAndGet();
            if (keepAliveEnabled) {
                keepAliveIntervalScheduler.scheduleAtFixedRate(this::sendKeepAlive);
            }
        }

        /**
         * Called on each tick of the interval scheduler; returning false once the interval is zero
         * or the socket is invalid stops further keep-alives.
         */
        private boolean sendKeepAlive(final long currentTime) {
            if (keepAliveIntervalMs > 0 && isValid()) {
                // avoid sending a keep-alive request if a response has been received within half of the keep alive
                // interval.
                if (currentTime < lastResponseTimestamp + keepAliveIntervalMs / 2) {
                    // For example, with a 10000 ms interval and the last response at 100000, a
                    // tick at 104000 is before 105000 and sends nothing.
                    return true;
                }
                // The lock makes the check for a running bind or StartTLS atomic with storing
                // keepAliveResponse, which a bind reads under the same lock.
                synchronized (clientStateLock) {
                    if (bindOrStartTlsInProgress == 0) {
                        // subscribeWith starts the search now and caches its outcome, so a later
                        // bind waits on this search rather than starting a new one.
                        keepAliveResponse = send(keepAliveSearchRequest)
                                .ignoreElements()
                                .onErrorResumeNext(this::closeSocketOnClientError)
                                .subscribeWith(CompletableSubject.create());
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * For example, with a 3000 ms keep-alive timeout at time 50000 the deadline is 47000. A
         * last response at 46000 closes the socket, while one at 48000 with a plain LDAP error is
         * ignored.
         */
        private Completable closeSocketOnClientError(final Throwable error) {
            // If the server responded recently and the error is an LDAP error unrelated to the connection,
            // consume the error; otherwise close the connection.
            final long deadline = clock.millis() - keepAliveTimeoutMs;
            // Connection errors and non-LDAP failures always close the socket, even when a
            // response came recently.
            if (lastResponseTimestamp < deadline
                    || error instanceof ConnectionException
                    || !(error instanceof LdapException)) {
                Loggers.PROTOCOL_LDAP_CLIENT.warn(CoreMessages.KEEP_ALIVE_RESPONSE_NOT_RECEIVED, this);
                return ldapSocket.closeWithReason(newLdapException(CLIENT_SIDE_SERVER_DOWN,
                        CoreMessages.KEEP_ALIVE_TIMEOUT.get(keepAliveTimeoutMs)));
            } else {
                return Completable.complete();
            }
        }

        /**
         * Shared by requests, abandons, cancels and unbind, so every message this socket writes
         * has a unique id.
         */
        private int nextMessageId() {
            return messageIdSeq.getAndIncrement();
        }

        @Override
        public boolean isValid() {
            return state.isValid();
        }

        @Override
        public boolean isClosed() {
            return state.isClosed();
        }

        @Override
        public void addConnectionEventListener(final ConnectionEventListener listener) {
            state.addConnectionEventListener(listener);
        }

        @Override
        public void removeConnectionEventListener(final ConnectionEventListener listener) {
            state.removeConnectionEventListener(listener);
        }

        /**
         * Uses a default unbind request and the standard close-called text as the reason.
         */
        @Override
        public void close() {
            close(Requests.newUnbindRequest(), LDAP_CLIENT_CLOSE_CALLED.toString());
        }

        @Override
        public void close(final UnbindRequest request, final String reason) {
            if (close0(nextMessageId(), request)) {
                state.handleConnectionClosed();
            }
        }

        /**
         * Returns true only for the call that actually closes, so the caller notifies the
         * connection state just once.
         */
        private boolean close0(final int messageId, final UnbindRequest request) {
            synchronized (clientStateLock) {
                if (state.isClosed()) {
                    return false;
                }
                // Only sockets counted by startKeepAlive are uncounted, so a failed handshake does
                // not drive the valid count below the real number.
                if (isCountedAsValid) {
                    validConnectionCount.decrementAndGet();
                }
                // A half-done bind or StartTLS leaves the protocol state unknown, so the socket is
                // dropped without writing an unbind.
                if (bindOrStartTlsInProgress > 0) {
                    ldapSocket.close();
                } else {
                    // Write errors are ignored so that the socket is closed whether or not the
                    // unbind went out.
                    ldapSocket.write(LdapMessage.newRequestMessage(messageId, request))
                            .onErrorComplete()
                            .subscribe(ldapSocket::close);
                }
                return true;
            }
        }

        /**
         * Returns a cold Flowable that may be subscribed once. Subscribing assigns a message id,
         * registers the response stream and writes the request. The chain below turns raw messages
         * into responses and stops at the first Result, on socket failure, on request-state
         * changes or on timeout.
         */
        @Override
        public Flowable<Response> send(final Request request, final RequestHandle handle) {
            final boolean isStartTlsOrBind = isBindOrStartTls(request);

            final Flowable<LdapMessage> timeoutMonitor;
            // Keep-alives are matched by identity with keepAliveSearchRequest; an equal search
            // passed in by a caller gets the ordinary request timeout.
            if (isStartTlsOrBind) {
                timeoutMonitor = bindOrTlsTimeoutMonitor;
            } else if (request == keepAliveSearchRequest) {
                timeoutMonitor = keepAliveTimeoutMonitor;
            } else {
                // Persistent searches have no end and abandons get no answer, so the request
                // timeout does not apply to them.
                timeoutMonitor = Requests.isPersistentSearch(request) || request instanceof AbandonRequest
                        ? Flowable.never() : requestTimeoutMonitor;
            }

            // The guard is per returned Flowable, so a second subscription fails instead of
            // sending the request twice.
            final AtomicBoolean once = new AtomicBoolean();
            return new Flowable<LdapMessage>() {
                @Override
                protected void subscribeActual(final Subscriber<? super LdapMessage> subscriber) {
                    // Counted before any check, so a rejected bind or StartTLS still goes through
                    // monitorBindOrStartTls, whose error path decrements it.
                    if (isStartTlsOrBind) {
                        synchronized (clientStateLock) {
                            bindOrStartTlsInProgress++;
                        }
                    }
                    // The first bind on a socket is the handshake's own bind and flips the flag;
                    // every later bind is refused while a factory is configured.
                    if (request instanceof BindRequest
                            && bindRequestFactory != null
                            && !acceptBind.compareAndSet(true, false)) {
                        EmptySubscription.error(new UnsupportedOperationException(
                                "Bind request are not supported when options LDAP_CLIENT_AUTHN_BIND_REQUEST_FACTORY "
                                + "or LDAP_CLIENT_AUTHN_BIND_REQUEST are set"), subscriber);
                        return;
                    }
                    // Checked after the bind test but before any message id is used or anything is
                    // written.
                    if (!once.compareAndSet(false, true)) {
                        EmptySubscription.error(new IllegalStateException(
                                "This response already has a subscriber"), subscriber);
                        return;
                    }

                    // A cancelled handle fails at once and an abandoned one completes empty, both
                    // without writing anything.
                    if (handle.isCancelled()) {
                        EmptySubscription.error(newLdapException(CLIENT_SIDE_USER_CANCELLED), subscriber);
                        return;
                    }
                    if (handle.isAbandoned()) {
                        EmptySubscription.complete(subscriber);
                        return;
                    }
                    // The id is taken only once the request will really be written.
                    final int messageId = nextMessageId();
                    // Unbind registers for a response in case the server sends one, then closes
                    // through close0, which writes the unbind with this id.
                    if (request instanceof UnbindRequest) {
                        handle.cannotCancel(messageId);
                        activeResponseStreams.put(messageId, response -> response.subscribe(subscriber));
                        if (close0(messageId, (UnbindRequest) request)) {
                            state.handleConnectionClosed();
                        }
                    } else if (request instanceof AbandonRequest) {
                        // The fake result carries the abandoned request's id, not this abandon's
                        // own id, so it ends the other request's stream.
                        final AbandonRequest abandon = (AbandonRequest) request;
                        final LdapMessage fakeAbandonResult = newLdapMessage(abandon.getRequestId(),
                                FAKE_OP_TYPE_ABANDON_RESULT, Responses.newResult(ResultCode.CANCELLED));
                        handle.cannotCancel(messageId);
                        // Servers never answer an abandon, so it completes once it is written.
                        ldapSocket.write(LdapMessage.newRequestMessage(messageId, request))
                                .onErrorComplete()
                                .doOnComplete(() -> fakeAbandonResults.onNext(fakeAbandonResult))
                                .<LdapMessage>toFlowable()
                                .subscribe(subscriber);
                    } else {
                        // Bind and StartTLS cannot be cancelled and are written only after any
                        // pending keep-alive finishes, so the server never receives them while a
                        // keep-alive search is still open.
                        if (isStartTlsOrBind) {
                            final Completable waitForKeepAliveResponse;
                            // Wait for any pending keep-alive response before writing the request
                            synchronized (clientStateLock) {
                                waitForKeepAliveResponse = keepAliveResponse;
                            }
                            handle.cannotCancel(messageId);
                            activeResponseStreams.put(messageId, response -> response.subscribe(subscriber));
                            // Write errors are ignored here because a broken socket also fails the
                            // read loop, which ends this response through ldapSocketState.
                            waitForKeepAliveResponse
                                    .andThen(ldapSocket.write(LdapMessage.newRequestMessage(messageId, request)))
                                    .onErrorComplete()
                                    .subscribe();
                        } else {
                            // Registration comes before the write so that a fast response finds
                            // its taker; abandon and cancel are wired to this id afterwards.
                            activeResponseStreams.put(messageId, response -> response.subscribe(subscriber));
                            ldapSocket.write(LdapMessage.newRequestMessage(messageId, request)).onErrorComplete().subscribe();
                            // sendAbandon and sendCancel are deferred, so nothing is sent unless
                            // the handle later calls them.
                            handle.registerProcessor(messageId, sendAbandon(messageId), sendCancel(messageId));
                        }
                    }
                }
            }
            .takeUntil(ldapSocketStateFlowable)
            // An abandon sends a fake result which ends the abandoned request's stream.
            .takeWhile(message -> message.getProtocolOpType() != FAKE_OP_TYPE_ABANDON_RESULT)
            .map(this::extractResponse)
            .takeUntil(response -> response instanceof Result)
            .compose(handle::monitorRequestState)
            .compose(r -> decodeExtendedResponses(request, r))
            .takeUntil(timeoutMonitor)
            .compose(r -> monitorBindOrStartTls(isStartTlsOrBind, r));
        }

        /**
         * For bind and StartTLS, only the final response reaches the caller, and the in-progress
         * count is lowered on error or on that final response.
         */
        private Flowable<Response> monitorBindOrStartTls(final boolean isStartTlsOrBind,
                                                         final Flowable<Response> responses) {
            return isStartTlsOrBind
                    ? responses
                    .doOnError(this::handleBindOrStartTlsError)
                    .takeLast(1)
                    .doOnNext(this::markBindOrStartTlsAsDone)
                    : responses;
        }

        /**
         * Any error on a bind or StartTLS decrements the in-progress count; only a timeout also
         * closes the socket.
         */
        private void handleBindOrStartTlsError(final Throwable error) {
            // A timed out bind or StartTLS leaves the connection in an unknown state, so close it.
            if (error instanceof TimeoutResultException) {
                ldapSocket.closeWithReason(error).subscribe();
            }
            synchronized (clientStateLock) {
                bindOrStartTlsInProgress--;
            }
        }

        private void markBindOrStartTlsAsDone(final Response unused) {
            synchronized (clientStateLock) {
                bindOrStartTlsInProgress--;
            }
        }

        /**
         * Failed results become errors here, so callers see only successful results and
         * intermediate responses.
         */
        private Response extractResponse(final LdapMessage message) throws LdapException {
            if (message.getProtocolOp() instanceof Result) {
                throwOnFailedResult((Result) message.getProtocolOp());
            }
            return (Response) message.getProtocolOp();
        }

        private void throwOnFailedResult(final Result result) throws LdapException {
            if (!result.isSuccess()) {
                throw newLdapException(result);
            }
        }

        /**
         * Lets an extended request decode its own result type with the client's decode options;
         * other requests pass through unchanged.
         */
        private Flowable<Response> decodeExtendedResponses(final Request request, final Flowable<Response> responses) {
            if (request instanceof ExtendedRequest) {
                return responses.map(response -> decodeExtendedResponse((ExtendedRequest) request, response));
            } else {
                return responses;
            }
        }

        private Response decodeExtendedResponse(final ExtendedRequest<?> request, final Response response)
                throws DecodeException {
            if (response instanceof ExtendedResult) {
                return request.getResultDecoder().decodeExtendedResult((ExtendedResult) response, decodeOptions);
            } else {
                return response;
            }
        }

        /**
         * Each subscription sends a new abandon through send, which emits the fake result for the
         * abandoned id.
         */
        private Completable sendAbandon(final int abandonedRequestId) {
            return Completable.defer(() -> send(Requests.newAbandonRequest(abandonedRequestId)).ignoreElements());
        }

        /**
         * Each subscription sends a new cancel extended request and yields its final Result, or an
         * error if none arrives.
         */
        private Single<Result> sendCancel(final int cancelledRequestId) {
            return Single.defer(() -> send(Requests.newCancelExtendedRequest(cancelledRequestId))
                    .ofType(Result.class)
                    .lastOrError());
        }

        @Override
        public String toString() {
            return "LdapClientSocket(local="
                    + Objects.toString(ldapSocket.getLocalAddress(), "unknown")
                    + ", remote="
                    + Objects.toString(ldapSocket.getRemoteAddress(), "unknown")
                    + ", protocol="
                    + protocol()
                    + ", valid="
                    + state.isValid()
                    + ", closed="
                    + state.isClosed()
                    + ")";
        }
    }
}
