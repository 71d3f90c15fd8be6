package org.braledex.opendj.ldap;

import static java.util.concurrent.TimeUnit.MINUTES;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.braledex.util.time.Duration.duration;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.BiFunction;

import java.util.Collection;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Supplier;

import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.util.Option;
import org.braledex.util.Options;
import org.braledex.util.time.Duration;

/**
 * The options and factories of LDAP clients.
 */
public final class LdapClients extends CommonLdapOptions {
    /** The time after which a connection attempt fails, handshake included. The default is 10 seconds. */
    public static final Option<Duration> CONNECT_TIMEOUT = Option.withDefault(duration(10, SECONDS));

    /** The time after which a request fails. The default is 0, which sets no limit. */
    public static final Option<Duration> LDAP_CLIENT_REQUEST_TIMEOUT = Option.withDefault(duration(0, SECONDS));

    /** Whether idle connections send keep-alive searches. The default is {@code false}. */
    public static final Option<Boolean> LDAP_CLIENT_KEEP_ALIVE_ENABLED = Option.withDefault(false);

    /** The time between two keep-alive searches. The default is 5 minutes; 0 sends none. */
    public static final Option<Duration> LDAP_CLIENT_KEEP_ALIVE_INTERVAL = Option.withDefault(duration(5, MINUTES));

    /** The time after which an unanswered keep-alive search closes its connection. The default is 10 seconds. */
    public static final Option<Duration> LDAP_CLIENT_KEEP_ALIVE_TIMEOUT = Option.withDefault(duration(10, SECONDS));

    /** The keep-alive search. The default reads no attribute of the root DSE. */
    public static final Option<SearchRequest> LDAP_CLIENT_KEEP_ALIVE_SEARCH_REQUEST =
            Option.withDefault(Requests.newSearchRequest("", SearchScope.BASE_OBJECT).addAttribute("1.1"));

    /** The executor running the timeouts and keep-alives. The default is an executor which clients share. */
    public static final Option<ScheduledExecutorService> LDAP_CLIENT_KEEP_ALIVE_SCHEDULER =
            Option.of(ScheduledExecutorService.class, null);

    /** Whether connections are secured by StartTLS, with the SSL options, rather than LDAPS. */
    public static final Option<Boolean> LDAP_CLIENT_SSL_USE_STARTTLS = Option.withDefault(false);

    /**
     * Whether each new connection binds with {@link #LDAP_CLIENT_AUTHN_BIND_REQUEST}, or else with a request of
     * {@link #LDAP_CLIENT_AUTHN_BIND_REQUEST_FACTORY}, before it is used. The default is {@code true}: a client
     * which sets neither binds no connection.
     */
    public static final Option<Boolean> LDAP_CLIENT_ENABLE_PRE_AUTHENTICATION = Option.withDefault(true);

    /** The bind request of each new connection. The default binds none. */
    public static final Option<BindRequest> LDAP_CLIENT_AUTHN_BIND_REQUEST =
            Option.withDefault(Requests.newSimpleBindRequest("", new byte[0]));

    /** Gives the bind request of each new connection, unless a bind request is set. The default binds none. */
    public static final Option<Supplier<BindRequest>> LDAP_CLIENT_AUTHN_BIND_REQUEST_FACTORY =
            Option.of(Supplier.class, null);

    /** The time between two availability checks of each server of a load balancer. The default is 1 second. */
    public static final Option<Duration> LOAD_BALANCER_AVAILABILITY_CHECK_INTERVAL =
            Option.withDefault(duration(1, SECONDS));

    /** The time after which an availability check fails. The default is 5 seconds. */
    public static final Option<Duration> LOAD_BALANCER_AVAILABILITY_CHECK_TIMEOUT =
            Option.withDefault(duration(5, SECONDS));

    /** The search of the availability checks, which must return one entry. The default reads the root DSE. */
    public static final Option<SearchRequest> LOAD_BALANCER_AVAILABILITY_CHECK_SEARCH_REQUEST =
            Option.withDefault(Requests.newSearchRequest("", SearchScope.BASE_OBJECT).addAttribute("1.1"));

    /** The listener of the servers of a load balancer becoming available or unavailable. The default does nothing. */
    public static final Option<LoadBalancerEventListener> LOAD_BALANCER_EVENT_LISTENER =
            Option.withDefault(new LoadBalancerEventListener() {
                @Override
                public void handleLdapClientOnline(final LdapClient client) {
                    // Nothing to do.
                }

                @Override
                public void handleLdapClientOffline(final LdapClient client, final LdapException error) {
                    // Nothing to do.
                }
            });

    /** The executor running the availability checks. The default is an executor which load balancers share. */
    public static final Option<ScheduledExecutorService> LOAD_BALANCER_SCHEDULER =
            Option.of(ScheduledExecutorService.class, null);

    /** Prevent instantiation. */
    private LdapClients() {
    }

    /**
     * Returns a client of the LDAP server at the provided address, with default options.
     *
     * @param host
     *            The host of the server.
     * @param port
     *            The port of the server.
     * @return The new client.
     */
    public static LdapClient newLdapClient(final String host, final int port) {
        return newLdapClient(host, port, Options.defaultOptions());
    }

    /**
     * Returns a client of the LDAP server at the provided address.
     *
     * @param host
     *            The host of the server.
     * @param port
     *            The port of the server.
     * @param options
     *            The options of the client and its connections.
     * @return The new client.
     */
    public static LdapClient newLdapClient(final String host, final int port, final Options options) {
        return new LdapClientImpl(host, port, options);
    }

    /**
     * Returns a client whose connections hand their requests to the provided handler, in this JVM, such as one
     * which an {@link LdapServer} factory gives.
     *
     * @param requestHandler
     *            Gives the responses to each request and its message ID.
     * @return The new client.
     */
    public static LdapClient newInternalLdapClient(
            final BiFunction<Integer, Request, Flowable<Response>> requestHandler) {
        return new LdapClient() {
            @Override
            public Single<LdapClientSocket> connect() {
                return Single.fromCallable(() -> new InternalClientSocket(requestHandler));
            }

            @Override
            public void close() {
                // The handler owns no connection.
            }
        };
    }

    /**
     * Returns a load balancer which sends every request to the first available server, in the order given.
     *
     * @param clients
     *            The clients of the servers.
     * @param options
     *            The options of the load balancer.
     * @return The new load balancer.
     */
    public static LdapClient newFailoverLoadBalancer(final Collection<? extends LdapClient> clients,
            final Options options) {
        return new LoadBalancer("FailoverLoadBalancer", clients, options,
                LoadBalancer.StatelessStrategy.FAILOVER_STRATEGY);
    }

    /**
     * Returns a load balancer which sends each request to the available server with the fewest active requests,
     * or to the server which the affinity control of the request chooses.
     *
     * @param clients
     *            The clients of the servers.
     * @param options
     *            The options of the load balancer.
     * @return The new load balancer.
     */
    public static LdapClient newLeastRequestsLoadBalancer(final Collection<? extends LdapClient> clients,
            final Options options) {
        return new LoadBalancer("LeastRequestsLoadBalancer", clients, options,
                LoadBalancer.StatelessStrategy.LEAST_REQUESTS_STRATEGY);
    }

    /**
     * Returns a load balancer which sends the requests for the same entry to the same server or, given partition
     * base DNs, the requests for entries under the same partition base DN.
     *
     * @param clients
     *            The clients of the servers.
     * @param partitionBaseDns
     *            The base DNs of the partitions, or none for an affinity by entry.
     * @param options
     *            The options of the load balancer.
     * @return The new load balancer.
     */
    public static LdapClient newAffinityLoadBalancer(final Collection<? extends LdapClient> clients,
            final Collection<Dn> partitionBaseDns, final Options options) {
        return new LoadBalancer("AffinityLoadBalancer", clients, options,
                LoadBalancer.newAffinityStrategy(partitionBaseDns));
    }
}
