package org.braledex.opendj.ldap;

import static com.braledex.opendj.ldap.CoreMessages.AVAILABILITY_CHECK_TIMEOUT;
import static com.braledex.opendj.ldap.CoreMessages.DISTRIBUTION_UNRESOLVABLE_PARTITION_ID_FOR_EXT_OP;
import static com.braledex.opendj.ldap.CoreMessages.DO_AVAILABILITY_CHECK;
import static com.braledex.opendj.ldap.CoreMessages.ERR_LOAD_BALANCER_EVENT_PROCESSING;
import static com.braledex.opendj.ldap.CoreMessages.ERR_NO_OPERATIONAL_CONNECTION_FACTORIES;
import static com.braledex.opendj.ldap.CoreMessages.SERVER_IS_AVAILABLE;
import static com.braledex.opendj.ldap.CoreMessages.SERVER_IS_UNAVAILABLE;
import static com.braledex.opendj.ldap.CoreMessages.WARN_DECODING_AFFINITY_CONTROL;
import static com.braledex.opendj.util.StaticUtils.DEFAULT_SCHEDULER;
import static java.lang.Math.min;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.NANOSECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static java.util.stream.Collectors.toUnmodifiableList;
import static org.braledex.opendj.ldap.LdapClientImpl.errorNoStack;
import static org.braledex.opendj.ldap.LdapClientImpl.newRequestTimeoutException;
import static org.braledex.opendj.ldap.LdapClientImpl.timeout;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_AUTHN_BIND_REQUEST;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_AUTHN_BIND_REQUEST_FACTORY;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION;
import static org.braledex.opendj.ldap.LdapClients.LDAP_CLIENT_REQUEST_TIMEOUT;
import static org.braledex.opendj.ldap.LdapClients.LOAD_BALANCER_AVAILABILITY_CHECK_INTERVAL;
import static org.braledex.opendj.ldap.LdapClients.LOAD_BALANCER_AVAILABILITY_CHECK_SEARCH_REQUEST;
import static org.braledex.opendj.ldap.LdapClients.LOAD_BALANCER_AVAILABILITY_CHECK_TIMEOUT;
import static org.braledex.opendj.ldap.LdapClients.LOAD_BALANCER_EVENT_LISTENER;
import static org.braledex.opendj.ldap.LdapClients.LOAD_BALANCER_SCHEDULER;
import static org.braledex.opendj.ldap.LdapException.newLdapException;
import static org.braledex.opendj.ldap.ResultCode.CLIENT_SIDE_CONNECT_ERROR;
import static org.braledex.opendj.ldap.SearchScope.BASE_OBJECT;
import static org.braledex.opendj.ldap.Utils.tryWith;
import static org.braledex.opendj.ldap.Utils.tryWithSingle;
import static org.braledex.opendj.ldap.messages.Requests.copyOfBindRequest;
import static org.braledex.opendj.ldap.messages.Requests.isPersistentSearch;
import static org.braledex.opendj.ldap.messages.Requests.shallowCopyOfRequest;
import static org.braledex.util.Closeables.closeSilently;

import com.braledex.opendj.ldap.controls.AffinityControl;
import com.braledex.opendj.util.ReferenceCountedObject;
import com.braledex.opendj.util.ReferenceCountedObject.Reference;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.internal.functions.Functions;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.time.Clock;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;

import org.braledex.i18n.slf4j.Loggers;
import org.braledex.opendj.ldap.messages.AbandonRequest;
import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.LdapMessage;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.messages.UnbindRequest;
import org.braledex.util.Options;
import org.braledex.util.Reject;
import org.braledex.util.Strings;
import org.braledex.util.annotations.VisibleForTesting;
import org.braledex.util.time.Duration;

/**
 * An LDAP load balancer that intelligently distributes requests over a pool of word-equivalent LDAP servers (e.g. in a
 * replication topology, any server can handle any request and the replication mechanism ensures that all servers are
 * eventually in sync).
 *
 * <p>The load balancer is responsible for selecting an underlying {@code LdapClient} for each enqueued request to be
 * delivered to. When doing so, it can select the same client for all requests, or it can select different clients based
 * on some criteria, e.g. selecting based on the request's name or path. If a server returns or sends back a transient
 * error, then the load balancer invokes the strategy {@code partition} method again in order to re-send the request one
 * more to a different server. The request timeout and abandon are supported even when re-trying.
 *
 * <p>The load balancer is also responsible for monitoring server availability. A given server can be marked
 * unavailable, in which case it will not receive any more request. A background process will periodically make a
 * connection attempt and send a configured request in order to test server availability. This is called an availability
 * check.
 *
 * <p> When a server is unavailable, the load balancer tries to evict already connected sockets by sending them a
 * {@literal unbind} request. This mimics network failure (abrupt close) and allows to reasonably detect error. It helps
 * the client handling correctly server crashes even without regular requests/references to the client.
 *
 * @see Strategy
 */
final class LoadBalancer implements LdapClient {

    /** The maximum number of seconds between each attempt to retry request when a transient error occurs. */
    private static final int MAXIMUM_DELAY_SECOND_BETWEEN_RETRY = 10;

    /** Request types which may be safely re-sent to another server after a client side error. */
    private static final EnumSet<Request.RequestType> IDEMPOTENT_REQUEST_TYPES = EnumSet.of(Request.RequestType.BIND,
            Request.RequestType.COMPARE, Request.RequestType.SEARCH);

    /**
     * Statistics of the load balancer.
     *
     * @param numberOfServers The number of connection factories (i.e. LDAP servers) managed by the load balancer.
     * @param numberOfUnavailableServers The number of unavailable connection factories (i.e. LDAP servers).
     */
    public record Statistics(int numberOfServers, int numberOfUnavailableServers) {}

    /**
     * A logical socket that holds no server connection itself. Each request attempt connects to
     * the destination chosen by the strategy.
     */
    private final class LoadBalancedLdapClientSocket implements LdapClientSocket {
        private final ConnectionState state = new ConnectionState();

        @Override
        public String toString() {
            return getLoadBalancerName() + "Socket";
        }

        @Override
        public Flowable<Response> send(final Request request,
                final RequestHandle handle) {
            // Abandons are dropped and never forwarded.
            if (request instanceof AbandonRequest) {
                /*
                 * Ignore abandons for simplicity and efficiency. This also solves synchronization issues when abandon
                 * is sent while retrying a request.
                 */
                return Flowable.empty();
            } else if (Requests.isCancel(request)) {
                // Cancel is refused with UNWILLING_TO_PERFORM rather than routed to any server.
                return Flowable.error(LdapException.newLdapException(ResultCode.UNWILLING_TO_PERFORM,
                                                                     DISTRIBUTION_UNRESOLVABLE_PARTITION_ID_FOR_EXT_OP
                                                                             .get()));
            } else {
                return sendAndRetryOnError(request, handle);
            }
        }

        private Flowable<Response> sendAndRetryOnError(final Request request, final RequestHandle handle) {
            // Requests on a closed or invalid socket fail without being partitioned.
            if (!isValid()) {
                return Flowable.error(new IllegalStateException());
            }
            final Flowable<Response> timeout = optionalRequestTimeoutMonitor;
            final AtomicBoolean requestSent = new AtomicBoolean();
            final AtomicBoolean responseSent = new AtomicBoolean();
            // fromCallable is evaluated again on every resubscription made by retryWhen, so each
            // retry partitions the request afresh. A destination marked unavailable by the
            // previous attempt is then skipped by the strategies.
            return Single.fromCallable(() -> strategy.partition(request, monitoredLdapClients))
                         .flatMapPublisher(routedRequest -> forward(routedRequest, handle, requestSent, responseSent))
                         .retryWhen(errors -> retryWithBackoff(request, requestSent, responseSent, errors))
                         .compose(f -> timeout == null || isPersistentSearch(request) ? f : f.takeUntil(timeout))
                         .compose(handle::monitorRequestState);
        }

        private Flowable<Response> forward(final PartitionedRequest<MonitoredLdapClient> routedRequest,
                                           final RequestHandle handle,
                                           final AtomicBoolean requestSent,
                                           final AtomicBoolean responseSent) {
            // Each attempt gets its own nested handle, which is detached when that attempt ends.
            return Flowable.using(handle::newNestedRequestHandle,
                                  nestedHandle -> tryWith(routedRequest.destination.connect(), socket -> {
                                      // The flag is set only after connect succeeded. A connection
                                      // failure therefore leaves it false and allows retrying any
                                      // request type.
                                      requestSent.set(true);
                                      return socket.send(routedRequest.request, nestedHandle);
                                  }),
                                  RequestHandle::detach)
                           .doOnNext(response -> responseSent.set(true))
                           .doOnError(err -> {
                               // Only transient errors mark the server unavailable. Other errors
                               // are returned to the caller without affecting availability.
                               if (newLdapException(err).getResultCode().isTransientError()) {
                                   routedRequest.destination.notifyUnavailable(err);
                               }
                           });
        }

        private Flowable<Long> retryWithBackoff(final Request request,
                                                final AtomicBoolean requestSent,
                                                final AtomicBoolean responseReceived,
                                                final Flowable<Throwable> errors) {
            final AtomicInteger delay = new AtomicInteger();
            return errors.flatMap(err -> {
                final ResultCode resultCode = newLdapException(err).getResultCode();
                if (!resultCode.isTransientError()) {
                    return Flowable.error(err);
                } else if (areAllServersUnavailable()) {
                    final LdapException cause = noOperationalConnectionFactoriesException();
                    state.handleConnectionError(false, cause);
                    return Flowable.error(cause);
                } else if (isClosed() || responseReceived.get() || requestSent.get()
                        && !IDEMPOTENT_REQUEST_TYPES.contains(request.getType()) && resultCode.isClientError()) {
                    return Flowable.error(err);
                } else {
                    // The delay grows as 0, 1, 2, 4, 8, 10, 10… seconds: getAndUpdate returns the
                    // previous value, so the first retry is immediate and later ones double up to
                    // MAXIMUM_DELAY_SECOND_BETWEEN_RETRY. The counter lives per subscription of
                    // retryWithBackoff, so each request starts again from zero.
                    final int currentDelay = delay.getAndUpdate(d -> min(MAXIMUM_DELAY_SECOND_BETWEEN_RETRY,
                                                                         d == 0 ? 1 : d * 2));
                    // An immediate retry needs no scheduler. For a delayed one, a scheduler
                    // reference is held only while the timer runs and is released when it fires or
                    // is cancelled.
                    return currentDelay == 0
                            ? Flowable.just(0L)
                            : Flowable.using(refCountScheduler::acquire,
                                             resource -> Flowable.timer(currentDelay, SECONDS,
                                                                       Schedulers.from(resource.get())),
                                             Reference::release);
                }
            });
        }

        @Override
        public void addConnectionEventListener(final ConnectionEventListener listener) {
            state.addConnectionEventListener(listener);
        }

        @Override
        public void removeConnectionEventListener(final ConnectionEventListener listener) {
            state.removeConnectionEventListener(listener);
        }

        @Override
        public void close(final UnbindRequest request, final String reason) {
            // Only the state changes here, because this socket owns no underlying connection.
            state.handleConnectionClosed();
        }

        @Override
        public boolean isClosed() {
            return state.isClosed();
        }

        @Override
        public boolean isValid() {
            return state.isValid();
        }
    }

    /**
     * Wraps one client and tracks its availability, active request count, last response time and
     * open sockets for the strategies and eviction.
     */
    private final class MonitoredLdapClient implements LdapClient, Destination {
        private final LdapClient client;
        private final AtomicBoolean isAvailable = new AtomicBoolean();
        private final AtomicInteger activeRequestsCount = new AtomicInteger();
        private final AtomicLong lastResponseReceivedNs = new AtomicLong();
        private final Set<LdapClientSocket> connectedSockets = ConcurrentHashMap.newKeySet();
        private final SearchRequest availabilityCheckSearchRequest;
        private final TimeoutScheduler availabilityCheckIntervalScheduler;
        private final TimeoutScheduler availabilityCheckTimeoutScheduler;
        private final Flowable<LdapMessage> availabilityCheckTimeoutMonitor;
        private final Supplier<BindRequest> availabilityCheckBindRequest;
        private final long availabilityCheckTimeoutNs;
        private final long availabilityCheckIntervalNs;

        private MonitoredLdapClient(final LdapClient client, final Options options) {
            this.client = client;
            final Duration availabilityCheckInterval = options.get(LOAD_BALANCER_AVAILABILITY_CHECK_INTERVAL);
            this.availabilityCheckIntervalNs = availabilityCheckInterval.to(NANOSECONDS);
            this.availabilityCheckIntervalScheduler = new TimeoutScheduler(scheduler, availabilityCheckInterval);
            final Duration availabilityCheckTimeout = options.get(LOAD_BALANCER_AVAILABILITY_CHECK_TIMEOUT);
            this.availabilityCheckTimeoutNs = availabilityCheckTimeout.to(NANOSECONDS);
            this.availabilityCheckTimeoutScheduler = new TimeoutScheduler(scheduler, availabilityCheckTimeout);
            this.availabilityCheckTimeoutMonitor = timeout(availabilityCheckTimeoutScheduler,
                                                           errorNoStack(ResultCode.CLIENT_SIDE_SERVER_DOWN,
                                                                        AVAILABILITY_CHECK_TIMEOUT
                                                                                .get(availabilityCheckTimeout.to(MILLISECONDS))));

            this.availabilityCheckSearchRequest = options.get(LOAD_BALANCER_AVAILABILITY_CHECK_SEARCH_REQUEST);
            // With pre-authentication enabled, no bind is sent before the check search.
            if (options.get(LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION)) {
                this.availabilityCheckBindRequest = null;
            } else {
                final BindRequest bindRequest = options.get(LDAP_CLIENT_AUTHN_BIND_REQUEST);
                // This is a reference comparison. Only an explicitly configured bind request is
                // copied once and reused; otherwise the configured factory supplies a bind request
                // for each check.
                if (bindRequest != LDAP_CLIENT_AUTHN_BIND_REQUEST.getDefaultValue()) {
                    final BindRequest copyOfBindRequest = copyOfBindRequest(bindRequest);
                    this.availabilityCheckBindRequest = () -> copyOfBindRequest;
                } else {
                    this.availabilityCheckBindRequest = options.get(LDAP_CLIENT_AUTHN_BIND_REQUEST_FACTORY);
                }
            }
            notifyAvailable();
            startAvailabilityCheck();
        }

        private void notifyAvailable() {
            recordResponseReceivedTime();
            // Only the transition to available notifies the listener. Because isAvailable starts
            // false, the call made from the constructor always reports the server online once.
            if (!isAvailable.getAndSet(true)) {
                // Listener calls from all servers are serialized by listenerLock. A listener
                // exception is logged and never propagated into the check or request path.
                synchronized (listenerLock) {
                    try {
                        listener.handleLdapClientOnline(client);
                    } catch (final RuntimeException e) {
                        handleListenerException(e);
                    }
                }
                Loggers.PROTOCOL_LDAP_CLIENT.info(SERVER_IS_AVAILABLE, client);
            }
        }

        private void recordResponseReceivedTime() {
            lastResponseReceivedNs.set(System.nanoTime());
        }

        @Override
        public boolean isAvailable() {
            return isAvailable.get();
        }

        @Override
        public int getActiveRequestsCount() {
            return activeRequestsCount.get();
        }

        @Override
        public Single<LdapClientSocket> connect() {
            return client.connect().map(socket -> new MonitoredLdapClientSocket(socket));
        }

        private void startAvailabilityCheck() {
            // Checks run at a fixed rate whether or not the server is currently available, so
            // successful checks also refresh lastResponseReceivedNs.
            availabilityCheckIntervalScheduler.scheduleAtFixedRate(this::sendAvailabilityCheckRequest);
        }

        private boolean sendAvailabilityCheckRequest(@SuppressWarnings("unused") final long currentTimeIgnored) {
            // A check connects, sends the optional bind, then searches for a single entry, all
            // bounded by the check timeout. Success marks the server available. Any error or a
            // timeout marks it unavailable.
            tryWithSingle(client.connect(),
                          socket -> sendOptionalBind(socket).andThen(
                                  socket.searchSingleEntry(availabilityCheckSearchRequest)))
                    .takeUntil(availabilityCheckTimeoutMonitor)
                    .ignoreElement()
                    .subscribe(this::notifyAvailable, this::notifyUnavailable);
            return true;
        }

        private Completable sendOptionalBind(final LdapClientSocket socket) {
            return availabilityCheckBindRequest != null ? socket.send(availabilityCheckBindRequest.get())
                                                                .ignoreElements()
                                                        : Completable.complete();
        }

        private void notifyUnavailable(final Throwable err) {
            final LdapException error = newLdapException(err);
            // lastFailure is updated on every failure, even when the server is already
            // unavailable. It feeds the message built by
            // noOperationalConnectionFactoriesException.
            lastFailure = error;
            // Only the transition from available to unavailable notifies the listener and logs.
            // Repeated failures are silent.
            if (isAvailable.getAndSet(false)) {
                synchronized (listenerLock) {
                    try {
                        listener.handleLdapClientOffline(client, error);
                    } catch (final RuntimeException e) {
                        handleListenerException(e);
                    }
                }
                Loggers.PROTOCOL_LDAP_CLIENT.info(SERVER_IS_UNAVAILABLE, client);
            }
            /*
             * Remaining sockets are closed unless the error is a client side one and the server is still returning
             * responses.
             */
            final boolean closeRemainingConnections =
                    !error.getResultCode().isClientError() || !isReturningResponses();
            if (closeRemainingConnections) {
                connectedSockets.forEach(socket -> socket.send(Requests.newUnbindRequest())
                                                         .subscribe(response -> { }, failure -> { }));
            }
        }

        @Override
        public void close() {
            availabilityCheckIntervalScheduler.close();
            availabilityCheckTimeoutScheduler.close();
            client.close();
        }

        @Override
        public String toString() {
            return client.toString();
        }

        /** For test support only. */
        private synchronized void checkIfAvailable() {
            if (!isAvailable.get()) {
                Loggers.PROTOCOL_LDAP_CLIENT.info(DO_AVAILABILITY_CHECK, this);
                sendAvailabilityCheckRequest(0);
            }
        }

        /** For test support only. */
        private void setClock(final Clock clock) {
            availabilityCheckTimeoutScheduler.setClock(clock);
            availabilityCheckIntervalScheduler.setClock(clock);
        }

        /** Best-effort check, for instance can loose race conditions requests/close. */
        private boolean isReturningResponses() {
            final long nowNs = System.nanoTime();
            final long idleDurationNs = nowNs - lastResponseReceivedNs.get();
            // A server counts as responsive if it answered within one check interval plus one
            // check timeout. For example, a 10 s interval and a 3 s timeout accept responses from
            // the last 13 s. Subtracting nanoTime values stays correct across overflow.
            return (idleDurationNs <= availabilityCheckIntervalNs + availabilityCheckTimeoutNs);
        }

        private void handleListenerException(final RuntimeException e) {
            Loggers.PROTOCOL_LDAP_CLIENT.error(ERR_LOAD_BALANCER_EVENT_PROCESSING, e);
        }

        private final class MonitoredLdapClientSocket implements LdapClientSocket {
            private final LdapClientSocket delegate;

            MonitoredLdapClientSocket(final LdapClientSocket delegate) {
                this.delegate = delegate;
                // The raw delegate is tracked, so the unbind sent on unavailability bypasses the
                // active request count. A new connection counts as a sign of life.
                connectedSockets.add(delegate);
                recordResponseReceivedTime();
            }

            @Override
            public Flowable<Response> send(final Request request, final RequestHandle handle) {
                // The count rises on subscribe and drops in doFinally, which also covers errors
                // and cancellation. The least-requests strategy reads it to balance load.
                return delegate
                        .send(request, handle)
                        .doOnSubscribe(subscription -> activeRequestsCount.incrementAndGet())
                        .doFinally(activeRequestsCount::decrementAndGet)
                        .doOnNext(response -> recordResponseReceivedTime())
                        .doOnError(this::recordResponseReceivedTimeOnError);
            }

            private void recordResponseReceivedTimeOnError(final Throwable err) {
                // Client side errors do not prove that the server answered, so they leave the last
                // response time unchanged.
                if (!newLdapException(err).getResultCode().isClientError()) {
                    recordResponseReceivedTime();
                }
            }

            @Override
            public boolean isValid() {
                return delegate.isValid();
            }

            @Override
            public boolean isClosed() {
                return delegate.isClosed();
            }

            @Override
            public void addConnectionEventListener(final ConnectionEventListener listener) {
                delegate.addConnectionEventListener(listener);
            }

            @Override
            public void removeConnectionEventListener(final ConnectionEventListener listener) {
                delegate.removeConnectionEventListener(listener);
            }

            @Override
            public void close(final UnbindRequest request, final String reason) {
                delegate.close(request, reason);
                connectedSockets.remove(delegate);
            }

            @Override
            public void close() {
                delegate.close();
                connectedSockets.remove(delegate);
            }
        }
    }

    /** The destination of a forwarded request. Allow to test strategies directly. */
    @VisibleForTesting
    interface Destination {
        boolean isAvailable();

        int getActiveRequestsCount();
    }

    @VisibleForTesting
    interface Strategy {
        int REDISTRIBUTE_MAX_ATTEMPT = 10;
        /**
         * These are the 32-bit FNV offset basis and prime. The basis does not fit in an int, so
         * the cast keeps the same 32 bits as a negative value.
         */
        int FNV_OFFSET_BASIS = (int) 2166136261L;
        int FNV_PRIME = 16777619;

        /**
         * Selects which LDAP connection factory this load balancer will use for the purposes of processing the provided
         * request.
         *
         * <p>The provided index must never fully rely on request id which is not unique when embedded in a control. A
         * common pattern to generate an index is to hash a request dn, but be aware of special operations with empty
         * dn. In this case, one could use the hash of the parsed affinity control value which is unique and can't be
         * empty.
         *
         * <p>Implementations must be thread-safe.
         *
         * @param request
         *            The request which will be handled by the selected connection factory.
         * @param destinations
         *            The partitions available to answer the request.
         */
        <T extends Destination> PartitionedRequest<T> partition(Request request, List<T> destinations);

        /**
         * Redistribute across all available backends by generating a new index for the provided id.
         *
         * <p>For load distribution, each generated index must be different from already tested one or values
         * optimization can do nothing but redirecting to a failing partition. Also note multiple irrelevant backends
         * can be tested given the number of backend is not necessarily coprime with the number of partitions.
         *
         * @param id
         *            The id we want to generate a new index for.
         */
        static <T extends Destination> PartitionedRequest<T> partitionByHash(final int id,
                                                                             final Request request,
                                                                             final List<T> destinations) {
            // At most REDISTRIBUTE_MAX_ATTEMPT hashed indexes are tried. Several may land on the
            // same destination, so some available ones can be missed before the fail-over
            // fallback.
            for (int alternative = 0; alternative < REDISTRIBUTE_MAX_ATTEMPT; alternative++) {
                final int partitionId = hashToPartitionId(id, alternative, destinations);
                final T destination = destinations.get(partitionId);
                if (destination.isAvailable()) {
                    return new PartitionedRequest<>(request, destination);
                }
            }
            // The fallback returns the first available destination, or the first destination if
            // none is available.
            return StatelessStrategy.FAILOVER_STRATEGY.partition(request, destinations);
        }

        private static <T extends Destination> int hashToPartitionId(final int hashCode,
                                                                     final int alternativeAttempt,
                                                                     final List<T> destinations) {
            // Attempt 0 uses the raw hash. Later attempts mix in the attempt number, so the same
            // id always yields the same sequence of alternative indexes, and affinity survives
            // while the first choice is available.
            final int fnvHashCode = alternativeAttempt == 0 ? hashCode : fnvHash(hashCode, alternativeAttempt);
            // Math.abs(Integer.MIN_VALUE) is still negative, so that value is mapped to index 0
            // explicitly. For example, a hash of -7 over 3 destinations gives 7 % 3 = 1. An empty
            // destination list would divide by zero.
            return fnvHashCode == Integer.MIN_VALUE ? 0 : Math.abs(fnvHashCode) % destinations.size();
        }

        private static int fnvHash(final int hash, final int attempt) {
            // The attempt number is hashed first, then the id bytes from most to least
            // significant. Attempts stay below REDISTRIBUTE_MAX_ATTEMPT, so each attempt fits in
            // one byte.
            int fnv = nextFnv(FNV_OFFSET_BASIS, attempt);
            fnv = nextFnv(fnv, (hash >> 24) & 0xff);
            fnv = nextFnv(fnv, (hash >> 16) & 0xff);
            fnv = nextFnv(fnv, (hash >> 8) & 0xff);
            fnv = nextFnv(fnv, hash & 0xff);
            return fnv;
        }

        private static int nextFnv(final int h, final int b) {
            final int hash = (h ^ b) * FNV_PRIME;
            // Rotate right by 13: the value shifted right by 13, without sign extension, with the
            // value shifted left by 19
            return (hash >>> 13) | (hash << 19);
        }

        static <T extends Destination> PartitionedRequest<T> partitionByDn(final Dn dn,
                                                                           final Request request,
                                                                           final List<T> destinations) {
            return partitionByHash(dn.hashCode(), request, destinations);
        }
    }

    /** Partitioned request tuple. */
    @VisibleForTesting
    static final class PartitionedRequest<T extends Destination> {
        final Request request;
        final T destination;

        PartitionedRequest(final Request request, final T destination) {
            this.request = request;
            this.destination = destination;
        }
    }

    /**
     * Load balancing strategy which do not keep any state. Behavior is not guaranteed to stay the same, but this
     * strategy has been thought to distributes load like a stateful one would, eg sending a request to the server which
     * just sent a password policy error.
     */
    enum StatelessStrategy implements Strategy {
        /**
         * The entry affinity load balancing strategy redirects any {@literal non-subordinate} request based on hash of
         * its dn, so affinity control must not be used to override destination addresses. Be also aware of
         * non-subordinate requests with empty dn.
         */
        ENTRY_AFFINITY_STRATEGY {
            @Override
            public <T extends Destination> PartitionedRequest<T> partition(final Request request,
                                                                           final List<T> destinations) {
                // Searches with a scope other than base object may touch many entries, so they are
                // balanced by load instead of by DN.
                if (isSubordinateSearch(request)) {
                    return LEAST_REQUESTS_STRATEGY.partition(request, destinations);
                } else {
                    final Dn dn = Requests.dnOfRequest(request);
                    return dn != null
                           ? Strategy.partitionByDn(dn, request, destinations)
                           : LEAST_REQUESTS_STRATEGY.partition(request, destinations);
                }
            }
        },

        /**
         * The fail-over load balancing strategy iterates over the underlying LDAP connection factories, always starting
         * from the first, and selects the first connection factory which is known to be available. It will not return
         * an unavailable connection factory unless all unavailable.
         */
        FAILOVER_STRATEGY {
            @Override
            public <T extends Destination> PartitionedRequest<T> partition(final Request request,
                                                                           final List<T> destinations) {
                for (final T destination : destinations) {
                    if (destination.isAvailable()) {
                        return new PartitionedRequest<>(request, destination);
                    }
                }
                // The first destination is returned even when unavailable, so the list must not be
                // empty.
                return new PartitionedRequest<>(request, destinations.get(0));
            }
        },

        /** Respect Affinity Control if any, otherwise select the underlying LDAP connection factory with the fewest
         * active requests.*/
        LEAST_REQUESTS_STRATEGY {
            private final Strategy strategy = new LeastRequestsStrategy(ThreadLocalRandom.current()::nextInt);

            @Override
            public <T extends Destination> PartitionedRequest<T> partition(final Request request,
                                                                     final List<T> destinations) {
                return strategy.partition(request, destinations);
            }
        }
    }

    // Test support for random choices.
    static final class LeastRequestsStrategy implements Strategy {
        private final IntUnaryOperator idleSelector;

        LeastRequestsStrategy(final IntUnaryOperator idleSelector) {
            this.idleSelector = idleSelector;
        }

        @Override
        public <T extends Destination> PartitionedRequest<T> partition(final Request request,
                                                                       final List<T> destinations) {
            // An affinity control takes precedence over load-based selection.
            final ByteString affinity = parseAffinityRequestControl(request);
            if (affinity != null) {
                return partitionByAffinity(request, affinity, destinations);
            }

            // Take a random index to avoid internal queuing bias toward low-ordered servers.
            T candidate = destinations.get(idleSelector.applyAsInt(destinations.size()));
            // An unavailable random pick gets the maximum count, so any available server replaces
            // it. If none is available, the random pick is kept.
            int requestCount = candidate.isAvailable() ? candidate.getActiveRequestsCount() : Integer.MAX_VALUE;
            // An idle random pick is taken without scanning the others.
            if (requestCount == 0) {
                return new PartitionedRequest<>(request, candidate);
            } else {
                for (final T destination : destinations) {
                    if (destination.isAvailable()) {
                        final int count = destination.getActiveRequestsCount();
                        // The strict comparison keeps the current candidate on ties.
                        if (count < requestCount) {
                            requestCount = count;
                            candidate = destination;
                        }
                    }
                }
                return new PartitionedRequest<>(request, candidate);
            }
        }

        private static ByteString parseAffinityRequestControl(final Request request) {
            try {
                final AffinityControl control = request.getControl(AffinityControl.DECODER);
                return control != null ? control.getAffinityValue() : null;
            } catch (DecodeException e) {
                Loggers.PROTOCOL_LDAP_CLIENT.warn(WARN_DECODING_AFFINITY_CONTROL, e);
                return null;
            }
        }

        private static <T extends Destination> PartitionedRequest<T> partitionByAffinity(final Request request,
                                                                                  final ByteString affinity,
                                                                                  final List<T> destinations) {
            // The affinity control is not forwarded. Equal affinity values hash to the same server
            // while it is available.
            final Request cleanedRequest = shallowCopyOfRequest(request).removeControls(AffinityControl.OID);
            return Strategy.partitionByHash(affinity.hashCode(), cleanedRequest, destinations);
        }
    }

    static final class SubtreeAffinityStrategy implements Strategy {
        private final Set<Dn> partitionBaseDns;

        SubtreeAffinityStrategy(final Collection<Dn> subTreeBaseDns) {
            // Set.copyOf rejects null base DNs and collapses duplicates.
            this.partitionBaseDns = Set.copyOf(subTreeBaseDns);
        }

        @Override
        public <T extends Destination> PartitionedRequest<T> partition(final Request request,
                                                                       final List<T> destinations) {
            final Dn requestDn = Requests.dnOfRequest(request);
            if (requestDn == null) {
                return StatelessStrategy.LEAST_REQUESTS_STRATEGY.partition(request, destinations);
            } else {
                Dn candidateBaseDn = requestDn;
                // The loop walks up the parents until it reaches a configured base DN or the root
                // DN.
                while (!partitionBaseDns.contains(candidateBaseDn) && !candidateBaseDn.isEmpty()) {
                    candidateBaseDn = candidateBaseDn.parent();
                }
                // The reference comparison is true only when the loop did not move, meaning the
                // request DN is itself a configured base. In that case, and when no base matched,
                // routing falls back to entry affinity.
                if (candidateBaseDn.isEmpty() || candidateBaseDn == requestDn) {
                    return isSubordinateSearch(request)
                            ? StatelessStrategy.LEAST_REQUESTS_STRATEGY.partition(request, destinations)
                            : Strategy.partitionByDn(requestDn, request, destinations);
                } else {
                    // This might evolve later on entry creation/deletion. Should not be a big concern.
                    final Dn partitionDn = requestDn.parent(requestDn.size() - candidateBaseDn.size() - 1);
                    return Strategy.partitionByDn(partitionDn, request, destinations);
                }
            }
        }
    }

    private static boolean isSubordinateSearch(final Request request) {
        // The cast is reached only after the type was checked as SEARCH.
        return Request.RequestType.SEARCH.equals(request.getType())
                && !BASE_OBJECT.equals(((SearchRequest) request).getScope());
    }

    private final String loadBalancerName;
    private final AtomicBoolean isClosed = new AtomicBoolean();
    /** Serializes calls to the event listener. */
    private final Object listenerLock = new Object();
    @GuardedBy("listenerLock")
    private final LoadBalancerEventListener listener;
    private final ReferenceCountedObject<ScheduledExecutorService> refCountScheduler;
    private final Reference<ScheduledExecutorService> scheduler;
    private final Flowable<Response> optionalRequestTimeoutMonitor;
    private final Strategy strategy;
    private final List<MonitoredLdapClient> monitoredLdapClients;
    private volatile LdapException lastFailure;

    /**
     * One shared Single, but fromCallable runs connect0 on each subscription, so every subscriber
     * gets a new logical socket.
     */
    private final Single<LdapClientSocket> connectSingle = Single.<LdapClientSocket>fromCallable(this::connect0);

    /**
     * Creates a new load balancer using the provided strategy and connection factories. Note that connections to the
     * servers are obtained by calling {@link LoadBalancer#connect()}.
     *
     * @param loadBalancerName The load balancer name.
     * @param clients The LDAP clients used to create connections to the Directory Server.
     * @param options The configuration options for the load balancer.
     * @param strategy The load distribution strategy.
     */
    LoadBalancer(final String loadBalancerName,
                 final Collection<? extends LdapClient> clients,
                 final Options options,
                 final Strategy strategy) {
        Reject.ifNull(loadBalancerName);
        Reject.ifNull(clients);
        Reject.ifNull(options);
        this.loadBalancerName = loadBalancerName;
        final ScheduledExecutorService loadBalancerScheduler = options.get(LOAD_BALANCER_SCHEDULER);
        /* When lending a scheduler from client application, do not pay for maintaining an internal one. */
        this.refCountScheduler = loadBalancerScheduler != null
                ? new ReferenceCountedObject<>(() -> loadBalancerScheduler, Functions.emptyConsumer())
                : DEFAULT_SCHEDULER;
        // One reference is held for the lifetime of the balancer and released in close.
        this.scheduler = this.refCountScheduler.acquire();
        this.listener = options.get(LOAD_BALANCER_EVENT_LISTENER);
        this.strategy = strategy;
        final Duration requestTimeout = options.get(LDAP_CLIENT_REQUEST_TIMEOUT);
        // A zero request timeout disables the monitor. A null value is checked before use when
        // requests are sent.
        this.optionalRequestTimeoutMonitor = requestTimeout.getValue() != 0
                ? timeout(new TimeoutScheduler(this.scheduler, requestTimeout),
                          newRequestTimeoutException(requestTimeout.to(MILLISECONDS)))
                : null;
        // This must come last. Each MonitoredLdapClient reads scheduler, listener and listenerLock
        // and starts its availability checks during construction.
        this.monitoredLdapClients = clients.stream()
                                           .map(client -> new MonitoredLdapClient(client, options))
                                           .collect(toUnmodifiableList());
    }

    /**
     * Returns statistics about this load balancer.
     *
     * @return The current statistics of this load balancer.
     * @see Statistics
     */
    public Statistics getStatistics() {
        int unavailableServersCount = 0;
        for (final MonitoredLdapClient client : monitoredLdapClients) {
            if (!client.isAvailable()) {
                unavailableServersCount++;
            }
        }
        // Availability is read per client without locking, so the counts may mix states from
        // different moments.
        return new Statistics(monitoredLdapClients.size(), unavailableServersCount);
    }

    @Override
    public Single<LdapClientSocket> connect() {
        return connectSingle;
    }

    private LdapClientSocket connect0() throws LdapException {
        /*
         * If all underlying connection factories are considered unavailable then give up immediately. This prevents
         * threads from hanging until a working connection factory is found.
         */
        if (areAllServersUnavailable()) {
            throw noOperationalConnectionFactoriesException();
        } else {
            return new LoadBalancedLdapClientSocket();
        }
    }

    @Override
    public void close() {
        // Close runs only once. Retry timers hold their own scheduler references, so releasing
        // this one does not cut them short.
        if (isClosed.compareAndSet(false, true)) {
            scheduler.release();
            closeSilently(monitoredLdapClients);
        }
    }

    /**
     * Returns the availability of each underlying client.
     *
     * @return the availability of each underlying client of the load balancer. Used for testing.
     */
    @VisibleForTesting
    boolean[] monitoredClientsAreAvailable() {
        final boolean[] availableClients = new boolean[monitoredLdapClients.size()];
        for (int i = 0; i < monitoredLdapClients.size(); i++) {
            availableClients[i] = monitoredLdapClients.get(i).isAvailable.get();
        }
        return availableClients;
    }

    /** Package private for test support. */
    @VisibleForTesting
    void checkIfServersAreAvailable() {
        for (final MonitoredLdapClient factory : monitoredLdapClients) {
            factory.checkIfAvailable();
        }
    }

    /** Package private for test support. */
    @VisibleForTesting
    LoadBalancer setClock(final Clock clock) {
        for (final MonitoredLdapClient factory : monitoredLdapClients) {
            factory.setClock(clock);
        }
        return this;
    }

    /**
     * An empty client list counts as all unavailable, so a balancer without clients always fails
     * to connect.
     */
    private boolean areAllServersUnavailable() {
        for (final MonitoredLdapClient client : monitoredLdapClients) {
            if (client.isAvailable()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(getLoadBalancerName());
        builder.append('(');
        Strings.joinAsString(builder, ",", monitoredLdapClients);
        builder.append(')');
        return builder.toString();
    }

    static Strategy newAffinityStrategy(final Collection<Dn> partitionBaseDns) {
        return partitionBaseDns.isEmpty()
               ? StatelessStrategy.ENTRY_AFFINITY_STRATEGY
               : new SubtreeAffinityStrategy(partitionBaseDns);
    }

    private String getLoadBalancerName() {
        return loadBalancerName;
    }

    private LdapException noOperationalConnectionFactoriesException() {
        // lastFailure stays null until some server has failed.
        return newLdapException(CLIENT_SIDE_CONNECT_ERROR,
                                ERR_NO_OPERATIONAL_CONNECTION_FACTORIES.get(monitoredLdapClients.size(),
                                                                            lastFailure));
    }

}
