/*
 * Runs an LDAP server and a client against it inside one program. main opens the server on
 * localhost with port 0, reads the port it ended up on from the server's first socket address,
 * then binds and searches over one client socket. handle builds the response stream for each
 * request the server receives: a bind result, a search's entries and final result, or nothing.
 */
import io.reactivex.rxjava3.core.Flowable;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapClient;
import org.braledex.opendj.ldap.LdapClientSocket;
import org.braledex.opendj.ldap.LdapClients;
import org.braledex.opendj.ldap.LdapServer;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.Responses;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.messages.SearchResultEntry;

/**
 * Starts an LDAP server on a loopback port serving a few entries, then binds to it, searches it and prints what
 * comes back.
 */
public final class LdapExample {
    private static final String ADMIN = "cn=admin,dc=example,dc=com";
    private static final byte[] PASSWORD = "secret".getBytes(StandardCharsets.UTF_8);
    private static final List<String> PEOPLE = List.of("Alice", "Bob", "Carol");

    private static Flowable<Response> handle(final Request request) {
        if (request instanceof BindRequest) {
            final BindRequest bind = (BindRequest) request;
            // Arrays.equals compares the password bytes by content, so an array holding the same
            // bytes but not the same object still matches, which an == test would not.
            final boolean isAdmin = bind.getName().equals(ADMIN) && Arrays.equals(bind.getSimplePassword(), PASSWORD);
            return Flowable.just(Responses.newBindResult(isAdmin ? ResultCode.SUCCESS : ResultCode.INVALID_CREDENTIALS));
        } else if (request instanceof SearchRequest) {
            // With the three names this emits entries cn=Alice, cn=Bob and cn=Carol under
            // dc=example,dc=com; the request's base and scope are not read.
            return Flowable.fromIterable(PEOPLE)
                           .<Response>map(name -> {
                               final SearchResultEntry entry =
                                       Responses.newSearchResultEntry(Dn.valueOf("cn=" + name + ",dc=example,dc=com"));
                               entry.addAttribute("objectClass", "person");
                               entry.addAttribute("cn", name);
                               return entry;
                           })
                           .concatWith(Flowable.just(Responses.newResult(ResultCode.SUCCESS)));
        }
        // Any other request type yields no response at all.
        return Flowable.empty();
    }

    public static void main(final String[] args) throws Exception {
        try (LdapServer server = new LdapServer("localhost", 0, session -> (messageId, request) -> handle(request));
             LdapClient client = LdapClients.newLdapClient("localhost", server.firstSocketAddress().getPort())) {
            System.out.println("Server listening on " + server);
            final LdapClientSocket socket = client.connect().blockingGet();
            // blockingSubscribe waits for the bind to finish before the search is sent.
            socket.send(Requests.newSimpleBindRequest(ADMIN, PASSWORD)).blockingSubscribe();
            System.out.println("Bound as " + ADMIN);
            socket.send(Requests.newSearchRequest("dc=example,dc=com", SearchScope.WHOLE_SUBTREE))
                  .blockingForEach(response -> System.out.println(response));
            // try-with-resources then closes the client before the server, the reverse of their
            // opening order.
            socket.close();
        }
    }
}
