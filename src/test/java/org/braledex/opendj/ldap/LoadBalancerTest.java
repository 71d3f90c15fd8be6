/*
 * Starts LdapServers whose handlers record each request in a per-server queue, skipping unbinds
 * and the root-DSE searches used as availability checks. The tests then build failover,
 * least-requests and affinity load balancers over clients of those servers. A server's index in
 * servers is also the index of its queue in received and of its client in clients, so nextServer
 * infers each routing decision from which queue got the request. After each test, the load
 * balancer is closed, which also closes its clients, and then every server is closed.
 */
package org.braledex.opendj.ldap;

import static com.braledex.opendj.ldap.CoreMessages.ERR_NO_OPERATIONAL_CONNECTION_FACTORIES;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.braledex.util.time.Duration.duration;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.braledex.opendj.ldap.controls.AffinityControl;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.CompletableSubject;
import io.reactivex.rxjava3.subscribers.TestSubscriber;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.Responses;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.messages.UnbindRequest;
import org.braledex.util.Options;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LoadBalancerTest {
    /**
     * Checks availability every 100 ms, so offline and online events follow a server stop or
     * restart quickly.
     */
    private static final Options OPTIONS = Options.defaultOptions()
            .set(LdapClients.LOAD_BALANCER_AVAILABILITY_CHECK_INTERVAL, duration(100, MILLISECONDS));

    private final List<LdapServer> servers = new ArrayList<>();
    /** The requests which each server received, other than unbinds and the availability checks of the root DSE. */
    private final List<BlockingQueue<Request>> received = new ArrayList<>();
    /**
     * Kept so the event listener can turn a client back into its server index.
     */
    private List<LdapClient> clients;
    private LdapClient loadBalancer;

    @AfterEach
    void close() {
        // Every test assigns loadBalancer, and closing it also closes the clients it was given.
        loadBalancer.close();
        servers.forEach(LdapServer::close);
    }

    /**
     * The port parameter lets a test restart a stopped server on its old port.
     */
    private LdapServer startServer(final int index, final int port,
            final Function<Request, Flowable<Response>> responder) throws Exception {
        return new LdapServer("localhost", port, session -> (messageId, request) -> {
            if (!isAvailabilityCheck(request) && !(request instanceof UnbindRequest)) {
                received.get(index).add(request);
            }
            return responder.apply(request);
        });
    }

    private static boolean isAvailabilityCheck(final Request request) {
        // An empty base DN marks a root-DSE search, which the load balancer's availability checks
        // use.
        return request instanceof SearchRequest && ((SearchRequest) request).getName().isEmpty();
    }

    private void addServer(final Function<Request, Flowable<Response>> responder) throws Exception {
        received.add(new LinkedBlockingQueue<>());
        // servers.size() is read before the add, so the index matches the queue just added.
        servers.add(startServer(servers.size(), 0, responder));
    }

    /** Returns new clients of the servers: a load balancer closes its clients. */
    private List<LdapClient> newClients() {
        clients = new ArrayList<>();
        servers.forEach(server -> clients.add(
                LdapClients.newLdapClient("localhost", server.firstSocketAddress().getPort())));
        return clients;
    }

    /** Returns the index of the server which received the next request, waiting for it. */
    private int nextServer() throws InterruptedException {
        // Waits up to 500 × 10 ms, about 5 seconds. Each hit removes one request, and when several
        // queues hold requests the lowest index is reported first.
        for (int attempt = 0; attempt < 500; attempt++) {
            for (int i = 0; i < received.size(); i++) {
                if (received.get(i).poll() != null) {
                    return i;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No server received the request");
    }

    /** Sends the request and returns the index of the server which received it. */
    private int send(final LdapClientSocket socket, final Request request) throws InterruptedException {
        // Waits for the response before looking, so the request has already been recorded.
        socket.send(request).test().awaitDone(5, SECONDS).assertComplete();
        return nextServer();
    }

    private static Request readEntry(final String dn) {
        return Requests.newSearchRequest(dn, SearchScope.BASE_OBJECT);
    }

    @Test
    void failsOverToTheNextServerAndBack() throws Exception {
        addServer(TestDirectory::respond);
        addServer(TestDirectory::respond);
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        // The failover balancer prefers the first client in the list. The listener records each
        // status change by client index.
        loadBalancer = LdapClients.newFailoverLoadBalancer(newClients(), Options.copyOf(OPTIONS)
                .set(LdapClients.LOAD_BALANCER_EVENT_LISTENER, new LoadBalancerEventListener() {
                    @Override
                    public void handleLdapClientOnline(final LdapClient client) {
                        events.add("online " + clients.indexOf(client));
                    }

                    @Override
                    public void handleLdapClientOffline(final LdapClient client, final LdapException error) {
                        events.add("offline " + clients.indexOf(client));
                    }
                }));
        // Discards any events from the load balancer's start-up checks, so only changes made by
        // this test remain.
        events.clear();
        final LdapClientSocket socket = loadBalancer.connect().blockingGet();
        assertEquals(0, send(socket, readEntry(TestDirectory.ADMIN)));

        // The port is kept so the restarted server listens at the address the client already uses.
        final int port = servers.get(0).firstSocketAddress().getPort();
        servers.get(0).close();
        // With server 0 closed, the request fails over to server 1, and an availability check
        // reports server 0 offline.
        assertEquals(1, send(socket, readEntry(TestDirectory.ADMIN)));
        assertEquals("offline 0", events.poll(5, SECONDS));

        servers.set(0, startServer(0, port, TestDirectory::respond));
        // Checks which were running while the server restarted may still report it offline.
        String lastEvent = events.poll(5, SECONDS);
        // Drains the queue until 500 ms pass with no new event, so only the final status counts.
        for (String event = lastEvent; event != null; event = events.poll(500, MILLISECONDS)) {
            lastEvent = event;
        }
        assertEquals("online 0", lastEvent);
        // Once server 0 is back online, the failover balancer routes to it again.
        assertEquals(0, send(socket, readEntry(TestDirectory.ADMIN)));
    }

    @Test
    void spreadsConcurrentRequestsOverTheServers() throws Exception {
        final CompletableSubject release = CompletableSubject.create();
        // Availability checks are answered at once so both servers stay online. Every other
        // request waits until release completes.
        final Function<Request, Flowable<Response>> heldUntilReleased = request -> isAvailabilityCheck(request)
                ? TestDirectory.respond(request)
                : release.andThen(TestDirectory.respond(request));
        addServer(heldUntilReleased);
        addServer(heldUntilReleased);
        loadBalancer = LdapClients.newLeastRequestsLoadBalancer(newClients(), OPTIONS);
        final LdapClientSocket socket = loadBalancer.connect().blockingGet();

        final int[] requestsPerServer = new int[2];
        final List<TestSubscriber<Response>> searches = new ArrayList<>();
        // Each search stays open, and nextServer waits for its arrival before the next send.
        // Least-requests therefore alternates: four searches give two per server.
        for (int i = 0; i < 4; i++) {
            searches.add(socket.send(readEntry(TestDirectory.USERS.get(0))).test());
            requestsPerServer[nextServer()]++;
        }
        release.onComplete();
        searches.forEach(search -> search.awaitDone(5, SECONDS).assertComplete());
        assertEquals(2, requestsPerServer[0]);
        assertEquals(2, requestsPerServer[1]);
    }

    @Test
    void keepsTheAffinityOfEntriesSubtreesAndAffinityControls() throws Exception {
        for (int i = 0; i < 3; i++) {
            addServer(TestDirectory::respond);
        }
        // With no partition DNs, affinity follows the entry DN, so repeated reads of one entry hit
        // the same server.
        loadBalancer = LdapClients.newAffinityLoadBalancer(newClients(), List.of(), OPTIONS);
        LdapClientSocket socket = loadBalancer.connect().blockingGet();
        for (final String user : TestDirectory.USERS) {
            assertEquals(send(socket, readEntry(user)), send(socket, readEntry(user)));
        }
        loadBalancer.close();

        // With dc=example,dc=com given as a partition base, each user entry and the entry below it
        // are expected on the same server.
        loadBalancer = LdapClients.newAffinityLoadBalancer(newClients(), List.of(Dn.valueOf("dc=example,dc=com")),
                OPTIONS);
        socket = loadBalancer.connect().blockingGet();
        for (final String user : TestDirectory.USERS) {
            assertEquals(send(socket, readEntry(user)), send(socket, readEntry("cn=device," + user)));
        }
        loadBalancer.close();

        loadBalancer = LdapClients.newLeastRequestsLoadBalancer(newClients(), OPTIONS);
        socket = loadBalancer.connect().blockingGet();
        for (final String value : List.of("a", "b", "c")) {
            // Requests sharing an AffinityControl value are expected to reach the same server
            // whatever their DN, even on a least-requests balancer.
            final AffinityControl affinity = AffinityControl.newControl(ByteString.valueOfObject(value), false);
            final int server = send(socket, readEntry(TestDirectory.USERS.get(0)).addControl(affinity));
            for (final String user : TestDirectory.USERS) {
                assertEquals(server, send(socket, readEntry(user).addControl(affinity)));
            }
        }
    }

    @Test
    void retriesTransientErrorsElsewhereUntilNoServerIsLeft() throws Exception {
        // Server 0 answers every request with BUSY, so the failover balancer retries on server 1,
        // and both queues record the request.
        addServer(request -> Flowable.just(Responses.newResult(ResultCode.BUSY)));
        addServer(TestDirectory::respond);
        loadBalancer = LdapClients.newFailoverLoadBalancer(newClients(), OPTIONS);
        final LdapClientSocket socket = loadBalancer.connect().blockingGet();

        // nextServer scans from index 0, so it first finds the failed attempt on server 0 and then
        // the retry on server 1.
        assertEquals(0, send(socket, readEntry(TestDirectory.ADMIN)));
        assertEquals(1, nextServer());

        servers.forEach(LdapServer::close);
        // The expected text comes from the message descriptor with the arguments 2 and an empty
        // string. The test checks only that the error message contains it.
        final String noServer = ERR_NO_OPERATIONAL_CONNECTION_FACTORIES.get(2, "").toString();
        // The availability checks find that the servers are gone.
        for (int attempt = 0; attempt < 50 && loadBalancer.connect().map(s -> true).onErrorReturnItem(false)
                                                           .blockingGet(); attempt++) {
            Thread.sleep(100);
        }
        loadBalancer.connect().test().awaitDone(5, SECONDS).assertError(
                e -> ((LdapException) e).getResultCode().equals(ResultCode.CLIENT_SIDE_CONNECT_ERROR)
                        && e.getMessage().contains(noServer));
    }

    @Test
    void dropsAbandonsAndRefusesCancels() throws Exception {
        addServer(TestDirectory::respond);
        loadBalancer = LdapClients.newFailoverLoadBalancer(newClients(), OPTIONS);
        final LdapClientSocket socket = loadBalancer.connect().blockingGet();

        // An abandon completes at once with no response, and a cancel is refused with
        // UNWILLING_TO_PERFORM.
        socket.send(Requests.newAbandonRequest(1)).test().awaitDone(5, SECONDS).assertComplete().assertNoValues();
        socket.send(Requests.newCancelExtendedRequest(1)).test().awaitDone(5, SECONDS).assertError(
                e -> ((LdapException) e).getResultCode().equals(ResultCode.UNWILLING_TO_PERFORM));
        // Neither request reached the server: its queue excludes only unbinds and availability
        // checks, and it is empty.
        assertTrue(received.get(0).isEmpty());
    }
}
