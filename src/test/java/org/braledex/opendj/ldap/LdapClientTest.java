/*
 * Tests the LDAP client against a real LdapServer that listens on a free local port. The server's
 * handler records every request in received and answers through a responder function chosen by
 * each test. newClient builds the server and the client and stores both in fields, so close(), run
 * after each test or called mid-test, can shut them down. The session future captures the
 * server-side LdapSession of the first connection, so tests can read its security strength factor
 * or make it send a disconnect. Assertions check what the client sees and, through received, the
 * order in which the server got the requests, including the unbind sent when a socket closes.
 */
package org.braledex.opendj.ldap;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.braledex.util.time.Duration.duration;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subjects.SingleSubject;
import io.reactivex.rxjava3.subscribers.TestSubscriber;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.RealmCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslServer;

import org.braledex.opendj.ldap.messages.AbandonRequest;
import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.CancelExtendedRequest;
import org.braledex.opendj.ldap.messages.ExtendedResult;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.Responses;
import org.braledex.opendj.ldap.messages.Result;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.messages.SearchResultEntry;
import org.braledex.opendj.ldap.messages.UnbindRequest;
import org.braledex.util.Options;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LdapClientTest {
    /**
     * Subtree search under dc=example,dc=com; assertSearchReturnsTheUsers expects TestDirectory to
     * answer it with the users followed by a final result.
     */
    private static final SearchRequest SEARCH =
            Requests.newSearchRequest("dc=example,dc=com", SearchScope.WHOLE_SUBTREE);

    /** Every request which the server received. */
    private final BlockingQueue<Request> received = new LinkedBlockingQueue<>();
    /**
     * Completed by the first connection only: later complete calls on a done CompletableFuture
     * have no effect, so a second connection in the same test never replaces it.
     */
    private final CompletableFuture<LdapSession> session = new CompletableFuture<>();
    private LdapServer server;
    private LdapClient client;

    /**
     * Also called directly by tests that run two phases. The null checks cover tests that build
     * only an internal client and no server.
     */
    @AfterEach
    void close() {
        if (client != null) {
            client.close();
        }
        if (server != null) {
            server.close();
        }
    }

    /** Starts a server answering with the provided function, and a client of it with the provided options. */
    private LdapClient newClient(final Function<Request, Flowable<Response>> responder, final Options serverOptions,
            final Options clientOptions) throws Exception {
        server = new LdapServer("localhost", 0, ldapSession -> {
            session.complete(ldapSession);
            return (messageId, request) -> {
                received.add(request);
                return responder.apply(request);
            };
        }, serverOptions);
        client = LdapClients.newLdapClient("localhost", server.firstSocketAddress().getPort(), clientOptions);
        return client;
    }

    private LdapClientSocket connect(final Function<Request, Flowable<Response>> responder, final Options options)
            throws Exception {
        // Blocks until the connection is open, including any pre-authentication bind that the
        // options request.
        return newClient(responder, Options.defaultOptions(), options).connect().blockingGet();
    }

    private static void assertSearchReturnsTheUsers(final LdapClientSocket socket) {
        final TestSubscriber<Response> responses = socket.send(SEARCH).test().awaitDone(5, SECONDS);
        // Four values: three entries plus the terminating result. The loop then checks the entry
        // names against the first three TestDirectory users, in order.
        responses.assertComplete().assertValueCount(4);
        for (int i = 0; i < 3; i++) {
            assertEquals(Dn.valueOf(TestDirectory.USERS.get(i)),
                    ((SearchResultEntry) responses.values().get(i)).getName());
        }
    }

    private static void assertFailsWith(final Flowable<?> responses, final ResultCode resultCode) {
        // The predicate casts to LdapException, so an error of any other type fails the test with
        // a ClassCastException instead of passing.
        responses.test().awaitDone(5, SECONDS)
                 .assertError(e -> ((LdapException) e).getResultCode().equals(resultCode));
    }

    @Test
    void bindsSearchesAndUnbinds() throws Exception {
        final LdapClientSocket socket = connect(TestDirectory::respond, Options.defaultOptions());

        socket.send(Requests.newSimpleBindRequest(TestDirectory.ADMIN, TestDirectory.PASSWORD))
              .test().awaitDone(5, SECONDS).assertComplete();
        assertSearchReturnsTheUsers(socket);
        // A rejected bind reaches the caller as an error on the Flowable carrying
        // INVALID_CREDENTIALS, not as a result value.
        assertFailsWith(socket.send(Requests.newSimpleBindRequest(TestDirectory.ADMIN, "wrong".getBytes())),
                ResultCode.INVALID_CREDENTIALS);

        // Closing sends an unbind, so the server log reads bind, search, failed bind, unbind. The
        // polls wait because the server records requests on its own threads.
        socket.close();
        assertTrue(socket.isClosed());
        assertInstanceOf(BindRequest.class, received.poll(5, SECONDS));
        assertInstanceOf(SearchRequest.class, received.poll(5, SECONDS));
        assertInstanceOf(BindRequest.class, received.poll(5, SECONDS));
        assertInstanceOf(UnbindRequest.class, received.poll(5, SECONDS));
    }

    @Test
    void preAuthenticatesEveryConnection() throws Exception {
        // With LDAP_CLIENT_AUTHN_BIND_REQUEST set, connect sends this bind before handing out the
        // socket. The loop shows that this happens for each new connection, not just the first.
        final LdapClient preAuthenticated = newClient(TestDirectory::respond, Options.defaultOptions(),
                Options.defaultOptions().set(LdapClients.LDAP_CLIENT_AUTHN_BIND_REQUEST,
                        Requests.newSimpleBindRequest(TestDirectory.ADMIN, TestDirectory.PASSWORD)));
        for (int i = 0; i < 2; i++) {
            final LdapClientSocket socket = preAuthenticated.connect().blockingGet();
            assertEquals(TestDirectory.ADMIN, ((BindRequest) received.poll(5, SECONDS)).getName());
            // A socket opened by a pre-authenticating client refuses further binds locally. The
            // next request the server records is the unbind, which shows the bind was never sent.
            socket.send(Requests.newSimpleBindRequest("", new byte[0])).test().awaitDone(5, SECONDS)
                  .assertError(UnsupportedOperationException.class);
            socket.close();
            assertInstanceOf(UnbindRequest.class, received.poll(5, SECONDS));
        }
    }

    @Test
    void securesConnectionsWithStartTlsOrLdaps() throws Exception {
        // StartTLS: the client connects in clear and then upgrades, while the server has no SSL
        // options of its own.
        final Options startTls = Options.defaultOptions().set(LdapClients.SSL_OPTIONS, TestDirectory.CLIENT_SSL)
                                        .set(LdapClients.LDAP_CLIENT_SSL_USE_STARTTLS, true);
        assertSearchReturnsTheUsers(connect(TestDirectory::respond, startTls));
        // The session stays open until close() on the next line, so its strength factor reflects
        // the TLS layer negotiated through StartTLS.
        assertTrue(session.get(5, SECONDS).getSecurityStrengthFactor() >= 128);
        close();

        final Options ldaps = Options.defaultOptions().set(LdapClients.SSL_OPTIONS, TestDirectory.CLIENT_SSL);
        // LDAPS: here the server encrypts from the start. The client, given SSL options without
        // the StartTLS flag, is expected to do TLS at connect time.
        client = newClient(TestDirectory::respond,
                Options.defaultOptions().set(LdapServer.SSL_OPTIONS, TestDirectory.SERVER_SSL), ldaps);
        assertSearchReturnsTheUsers(client.connect().blockingGet());
    }

    @Test
    void negotiatesSaslIntegrity() throws Exception {
        // One handler serves both the SASL client and server. It supplies the same user name,
        // password and realm to both sides and authorizes every identity.
        final CallbackHandler callbacks = (Callback[] all) -> {
            for (final Callback callback : all) {
                if (callback instanceof NameCallback) {
                    ((NameCallback) callback).setName("user.0");
                } else if (callback instanceof PasswordCallback) {
                    ((PasswordCallback) callback).setPassword("secret".toCharArray());
                } else if (callback instanceof RealmCallback) {
                    ((RealmCallback) callback).setText("localhost");
                } else if (callback instanceof AuthorizeCallback) {
                    ((AuthorizeCallback) callback).setAuthorized(true);
                }
            }
        };
        // QOP "auth-int" asks for integrity protection only, without confidentiality.
        final Map<String, String> integrity = Map.of(Sasl.QOP, "auth-int");
        final SaslServer saslServer = Sasl.createSaslServer("DIGEST-MD5", "ldap", "localhost", integrity, callbacks);
        final LdapClientSocket socket = connect(request -> {
            if (request instanceof BindRequest) {
                // The first DIGEST-MD5 bind carries no credentials, so an empty array is evaluated
                // to produce the server's challenge. The server answers SASL_BIND_IN_PROGRESS
                // until saslServer reports completion.
                final byte[] challenge = saslServer.evaluateResponse(
                        ((BindRequest) request).getSaslCredentials() != null
                                ? ((BindRequest) request).getSaslCredentials().toByteArray() : new byte[0]);
                // Only the final SUCCESS result carries the SaslServer, which lets the server
                // session wrap later traffic with the negotiated protection.
                return Flowable.just(saslServer.isComplete()
                        ? Responses.newBindResult(ResultCode.SUCCESS).setSaslServer(saslServer)
                                   .setServerSaslCredentials(ByteString.wrap(challenge))
                        : Responses.newBindResult(ResultCode.SASL_BIND_IN_PROGRESS)
                                   .setServerSaslCredentials(ByteString.wrap(challenge)));
            }
            return TestDirectory.respond(request);
        }, Options.defaultOptions());

        socket.send(Requests.newSaslBindRequest(Sasl.createSaslClient(new String[] { "DIGEST-MD5" }, null, "ldap",
                "localhost", integrity, callbacks))).test().awaitDone(5, SECONDS).assertComplete();
        assertSearchReturnsTheUsers(socket);
        assertEquals(1, session.get().getSecurityStrengthFactor());

        // Both the request and the entry span several SASL frames, which arrive in parts.
        final String largeDn = "cn=" + "x".repeat(200_000);
        // A base-object search for this DN is expected to come back as one entry bearing that same
        // name from TestDirectory.respond.
        final TestSubscriber<Response> largeEntry = socket.send(
                Requests.newSearchRequest(largeDn, SearchScope.BASE_OBJECT)).test().awaitDone(5, SECONDS);
        largeEntry.assertComplete();
        assertEquals(Dn.valueOf(largeDn), ((SearchResultEntry) largeEntry.values().get(0)).getName());
    }

    @Test
    void timesOutRequestsAndConnections() throws Exception {
        // Both limits are 200 ms, so each failure below comes after well under the 5-second wait.
        final Options timeouts = Options.defaultOptions()
                .set(LdapClients.LDAP_CLIENT_REQUEST_TIMEOUT, duration(200, MILLISECONDS))
                .set(LdapClients.CONNECT_TIMEOUT, duration(200, MILLISECONDS));
        // The responder never answers, so the search fails on the client side with
        // CLIENT_SIDE_TIMEOUT once 200 ms pass.
        final LdapClientSocket socket = connect(request -> Flowable.never(), timeouts);
        assertFailsWith(socket.send(SEARCH), ResultCode.CLIENT_SIDE_TIMEOUT);
        close();

        // copyOf leaves the shared timeouts options unchanged while adding a pre-authentication
        // bind. That bind never gets an answer, so connect itself fails, and the error is reported
        // as CLIENT_SIDE_CONNECT_ERROR rather than as a request timeout.
        newClient(request -> Flowable.never(), Options.defaultOptions(), Options.copyOf(timeouts)
                .set(LdapClients.LDAP_CLIENT_AUTHN_BIND_REQUEST, Requests.newSimpleBindRequest("", new byte[0])));
        client.connect().test().awaitDone(5, SECONDS)
              .assertError(e -> ((LdapException) e).getResultCode().equals(ResultCode.CLIENT_SIDE_CONNECT_ERROR));
    }

    @Test
    void keepAliveClosesTheConnectionToAServerWhichStoppedAnswering() throws Exception {
        // Keep-alive sends a search every 200 ms and waits 200 ms for the answer. The server
        // answers only binds, so the first keep-alive search goes unanswered and the connection is
        // declared down.
        final CompletableFuture<LdapException> error = new CompletableFuture<>();
        // The server answers the bind, then nothing more.
        final LdapClientSocket socket = connect(
                request -> request instanceof BindRequest ? TestDirectory.respond(request) : Flowable.never(),
                Options.defaultOptions()
                       .set(LdapClients.LDAP_CLIENT_KEEP_ALIVE_ENABLED, true)
                       .set(LdapClients.LDAP_CLIENT_KEEP_ALIVE_INTERVAL, duration(200, MILLISECONDS))
                       .set(LdapClients.LDAP_CLIENT_KEEP_ALIVE_TIMEOUT, duration(200, MILLISECONDS))
                       .set(LdapClients.LDAP_CLIENT_AUTHN_BIND_REQUEST,
                               Requests.newSimpleBindRequest(TestDirectory.ADMIN, TestDirectory.PASSWORD)));
        // If the socket closed without an error, the listener fails the future, so the get below
        // throws instead of waiting out its timeout.
        socket.addConnectionEventListener(new ErrorListener(error));

        assertEquals(ResultCode.CLIENT_SIDE_SERVER_DOWN, error.get(5, SECONDS).getResultCode());
        assertFalse(socket.isValid());
        assertInstanceOf(BindRequest.class, received.poll(5, SECONDS));
        // The search polled here is the keep-alive probe itself, the only request sent after the
        // bind.
        assertInstanceOf(SearchRequest.class, received.poll(5, SECONDS));
    }

    @Test
    void abandonsAndCancelsRunningSearches() throws Exception {
        // Maps each running search to the subject whose success ends it. Both abandon and cancel
        // act on these searches.
        final Map<Request, SingleSubject<Response>> running = new ConcurrentHashMap<>();
        final LdapClientSocket socket = connect(request -> {
            if (request instanceof SearchRequest) {
                final SingleSubject<Response> end = SingleSubject.create();
                running.put(request, end);
                // Each search emits one entry at once and then stays open until its subject
                // receives a final result.
                return Flowable.<Response>just(TestDirectory.user(TestDirectory.USERS.get(0)))
                               .concatWith(end.toFlowable());
            } else if (request instanceof CancelExtendedRequest) {
                // A cancel ends every search still held, so the search completes with CANCELLED,
                // and then the cancel itself is answered with success.
                running.values().forEach(end -> end.onSuccess(Responses.newResult(ResultCode.CANCELLED)));
                return Flowable.just(Responses.newGenericExtendedResult(ResultCode.SUCCESS));
            }
            return TestDirectory.respond(request);
        }, Options.defaultOptions().set(LdapClients.LDAP_CLIENT_REQUEST_TIMEOUT, duration(10, SECONDS)));

        final RequestHandle abandoned = RequestHandle.newRequestHandle();
        // awaitCount(1) waits for the first entry, so the server already holds the search when the
        // abandon is sent.
        final TestSubscriber<Response> abandonedSearch = socket.send(SEARCH, abandoned).test().awaitCount(1);
        abandoned.abandon().test().awaitDone(5, SECONDS).assertComplete();
        // After an abandon, the client completes the search normally with only the entry received
        // so far, even though the server never sent a final result.
        abandonedSearch.awaitDone(5, SECONDS).assertComplete().assertValueCount(1);
        // Discards the recorded search, so the next poll yields the AbandonRequest, whose target
        // ID must equal the handle's message ID.
        received.poll(5, SECONDS);
        assertEquals(abandoned.getMessageId(), ((AbandonRequest) received.poll(5, SECONDS)).getRequestId());

        final RequestHandle cancelled = RequestHandle.newRequestHandle();
        final TestSubscriber<Response> cancelledSearch = socket.send(SEARCH, cancelled).test().awaitCount(1);
        // The cancel operation succeeds, while the cancelled search fails with
        // CancelledResultException, which matches the CANCELLED result code.
        final Result cancelResult = cancelled.cancel().blockingGet();
        assertTrue(cancelResult.isSuccess());
        cancelledSearch.awaitDone(5, SECONDS).assertError(CancelledResultException.class);
    }

    @Test
    void aNoticeOfDisconnectionClosesTheSocket() throws Exception {
        final CompletableFuture<LdapException> error = new CompletableFuture<>();
        final LdapClientSocket socket = connect(TestDirectory::respond, Options.defaultOptions());
        socket.addConnectionEventListener(new ErrorListener(error));

        // A server-initiated disconnect reaches the client as a connection error carrying the same
        // result code, and it leaves the socket invalid.
        session.get(5, SECONDS).disconnect(ResultCode.UNAVAILABLE, "going away");

        assertEquals(ResultCode.UNAVAILABLE, error.get(5, SECONDS).getResultCode());
        assertFalse(socket.isValid());
    }

    @Test
    void theInternalClientHandsRequestsToItsHandler() {
        final BlockingQueue<Integer> messageIds = new LinkedBlockingQueue<>();
        // The internal client has no network or server. Each request goes straight to this handler
        // with the message ID the client assigned.
        client = LdapClients.newInternalLdapClient((messageId, request) -> {
            messageIds.add(messageId);
            received.add(request);
            return TestDirectory.respond(request);
        });
        assertSearchReturnsTheUsers(client.connect().blockingGet());
        // A poll without a timeout relies on the handler having run before the search's responses
        // completed.
        assertEquals(SEARCH, received.poll());
        // Message ID 0 is reserved for unsolicited notifications.
        assertEquals(1, messageIds.poll());
    }

    /** Completes its future with the error of the connection. */
    private static final class ErrorListener implements ConnectionEventListener {
        /**
         * Receives the first outcome only; a CompletableFuture ignores later completions.
         */
        private final CompletableFuture<LdapException> error;

        private ErrorListener(final CompletableFuture<LdapException> error) {
            this.error = error;
        }

        @Override
        public void handleConnectionClosed() {
            // A close without an error fails the future, so a test that expects an error fails at
            // once instead of timing out.
            error.completeExceptionally(new AssertionError("closed"));
        }

        @Override
        public void handleConnectionError(final boolean isDisconnectNotification, final LdapException e) {
            error.complete(e);
        }

        @Override
        public void handleUnsolicitedNotification(final ExtendedResult notification) {
            // Not expected.
        }
    }
}
