/*
 * Drives LdapServer with a raw LdapSocket from RxIo instead of LdapClient, so each test sees the
 * messages on the wire, with their message IDs and any unsolicited notice. bindAndSearch opens a
 * transport chosen by the options, subscribes to reads, and then writes a bind with ID 1 and a
 * search with ID 2. recordSession wraps a handler factory so that the first session is captured
 * for later inspection or disconnect. The tests cover the transports, PROXY protocol headers,
 * client refusal, the notice of disconnection, and a handler that throws.
 */
package org.braledex.opendj.ldap;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.functions.BiFunction;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.subscribers.TestSubscriber;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.braledex.opendj.io.LdapSocket;
import org.braledex.opendj.io.rx.ProxyProtocolHeader;
import org.braledex.opendj.io.rx.RxIo;
import org.braledex.opendj.io.rx.UnknownRxTransportException;
import org.braledex.opendj.ldap.messages.BindResult;
import org.braledex.opendj.ldap.messages.ExtendedResult;
import org.braledex.opendj.ldap.messages.LdapMessage;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.Result;
import org.braledex.opendj.ldap.messages.SearchResultEntry;
import org.braledex.util.Options;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class LdapServerTest {
    /**
     * Completed by the first session that recordSession sees; later sessions do not replace it.
     */
    private final CompletableFuture<LdapSession> session = new CompletableFuture<>();

    private Function<LdapSession, BiFunction<Integer, Request, Flowable<Response>>> recordSession(
            final Function<LdapSession, BiFunction<Integer, Request, Flowable<Response>>> factory) {
        // Captures the session before delegating, so the test can reach it once any connection has
        // been accepted.
        return ldapSession -> {
            session.complete(ldapSession);
            return factory.apply(ldapSession);
        };
    }

    /** Connects to the server, sends a bind and a search, and returns the messages read back. */
    private static TestSubscriber<LdapMessage> bindAndSearch(final LdapServer server, final Options options) {
        final InetSocketAddress address = server.firstSocketAddress();
        // The same options choose the client transport and may add a PROXY protocol header, so a
        // test can pair the client with the server's transport.
        final LdapSocket socket = RxIo.ldapTransportFromOptions(options)
                                      .connect(address.getHostString(), address.getPort(), options)
                                      .blockingGet();
        // Subscribing before the writes ensures that no response, and no early close, is missed.
        final TestSubscriber<LdapMessage> messages = socket.read().test();
        // A server which refuses the client may close the connection before the writes end.
        socket.write(LdapMessage.newRequestMessage(1,
                      Requests.newSimpleBindRequest(TestDirectory.ADMIN, TestDirectory.PASSWORD)))
              .andThen(socket.write(LdapMessage.newRequestMessage(2,
                      Requests.newSearchRequest("dc=example,dc=com", SearchScope.WHOLE_SUBTREE))))
              .onErrorComplete()
              .subscribe();
        return messages;
    }

    @ParameterizedTest
    @ValueSource(strings = { "AsyncRx", "SyncRx", "MemoryRx" })
    void answersABindAndASearch(final String transport) throws Exception {
        final Options options = Options.defaultOptions().set(LdapServer.TRANSPORT, transport);
        try (LdapServer server = new LdapServer("localhost", 0, TestDirectory::handler, options)) {
            // Expects five messages: the bind result, three entries, and the final search result.
            // The message IDs check that each response is matched to its request.
            final TestSubscriber<LdapMessage> messages = bindAndSearch(server, options).awaitCount(5);

            final List<LdapMessage> values = messages.values();
            assertEquals(1, values.get(0).getMessageId());
            assertTrue(((BindResult) values.get(0).getProtocolOp()).isSuccess());
            for (int i = 1; i <= 3; i++) {
                assertEquals(2, values.get(i).getMessageId());
                assertEquals(Dn.valueOf(TestDirectory.USERS.get(i - 1)),
                        ((SearchResultEntry) values.get(i).getProtocolOp()).getName());
            }
            assertTrue(((Result) values.get(4).getProtocolOp()).isSuccess());
        }
    }

    @Test
    void refusesAnUnknownTransport() {
        // The transport is looked up by name, and an unknown name throws at lookup time rather
        // than when connecting.
        assertThrows(UnknownRxTransportException.class, () -> RxIo.ldapTransportFromOptions(
                Options.defaultOptions().set(LdapServer.TRANSPORT, "Carrier pigeon")));
    }

    @Test
    void seesTheProxiedAddressOfAllowedProxies() throws Exception {
        final Options serverOptions = Options.defaultOptions()
                .set(LdapServer.PROXY_PROTOCOL_SERVER_ENABLED, true)
                .set(LdapServer.PROXY_PROTOCOL_SERVER_ALLOWED_CLIENTS, Set.of(AddressMask.valueOf("127.0.0.0/8")));
        try (LdapServer server = new LdapServer("localhost", 0, recordSession(TestDirectory::handler),
                serverOptions)) {
            // This is the address written in the header; the server must report it, not the
            // loopback address, as the session's remote address.
            final InetSocketAddress client = new InetSocketAddress("192.0.2.7", 40000);
            final Options clientOptions = Options.defaultOptions().set(LdapServer.PROXY_PROTOCOL_HEADER_CLIENT,
                    ProxyProtocolHeader.valueOf(client, server.firstSocketAddress()));
            bindAndSearch(server, clientOptions).awaitCount(5).assertValueCount(5);
            assertEquals(client, session.get(5, SECONDS).getRemoteAddress());
        }
    }

    @Test
    void refusesProxiesAndClientsNotAllowed() throws Exception {
        final Options notAllowedProxy = Options.defaultOptions()
                .set(LdapServer.PROXY_PROTOCOL_SERVER_ENABLED, true)
                .set(LdapServer.PROXY_PROTOCOL_SERVER_ALLOWED_CLIENTS, Set.of(AddressMask.valueOf("10.0.0.0/8")));
        // A validator that throws refuses every accepted connection.
        final Options refusingValidator = Options.defaultOptions().set(LdapServer.ACCEPTED_CLIENT_VALIDATOR, socket -> {
            throw new IllegalStateException("refused");
        });
        for (final Options serverOptions : List.of(notAllowedProxy, refusingValidator)) {
            try (LdapServer server = new LdapServer("localhost", 0, TestDirectory::handler, serverOptions)) {
                final Options clientOptions = Options.defaultOptions().set(LdapServer.PROXY_PROTOCOL_HEADER_CLIENT,
                        ProxyProtocolHeader.valueOf(new InetSocketAddress("192.0.2.7", 40000),
                                server.firstSocketAddress()));
                // In both cases no message is read back, and the read stream ends in an error as
                // the connection drops.
                bindAndSearch(server, clientOptions).awaitDone(5, SECONDS).assertNoValues().assertError(e -> true);
            }
        }
    }

    @Test
    void disconnectSendsTheNoticeOfDisconnection() throws Exception {
        try (LdapServer server = new LdapServer("localhost", 0, recordSession(TestDirectory::handler),
                Options.defaultOptions())) {
            final TestSubscriber<LdapMessage> messages = bindAndSearch(server, Options.defaultOptions()).awaitCount(5);
            session.get(5, SECONDS).disconnect(ResultCode.UNAVAILABLE, "going away");

            // The sixth message is the notice that follows the five normal responses. The stream
            // then fails because the server closes the connection.
            messages.awaitDone(5, SECONDS).assertValueCount(6).assertError(e -> true);
            final LdapMessage notice = messages.values().get(5);
            // Message ID 0 marks an unsolicited notification that answers no request.
            assertEquals(0, notice.getMessageId());
            final ExtendedResult result = notice.getProtocolOp();
            assertEquals("1.3.6.1.4.1.1466.20036", result.getOid());
            assertEquals(ResultCode.UNAVAILABLE, result.getResultCode());
            assertEquals("going away", result.getDiagnosticMessage());
        }
    }

    @Test
    void aThrowingHandlerGivesAnErrorResult() throws Exception {
        // The handler throws for every request, including the bind.
        try (LdapServer server = new LdapServer("localhost", 0, session -> (messageId, request) -> {
            throw new IllegalStateException("broken handler");
        }, Options.defaultOptions())) {
            final TestSubscriber<LdapMessage> messages = bindAndSearch(server, Options.defaultOptions()).awaitCount(2);

            // The connection stays open: each failure becomes a result, not a closed stream.
            messages.assertNotComplete().assertNoErrors();
            // The second message answers the search. It carries OTHER and the protocol op type
            // that the test expects for that answer.
            assertEquals(ResultCode.OTHER, ((Result) messages.values().get(1).getProtocolOp()).getResultCode());
            assertEquals(0x65, messages.values().get(1).getProtocolOpType());
        }
    }
}
