/*
 * Serves a fixed directory and the TLS material that the tests' LDAP servers and clients share.
 * The static initializer derives a deployment ID, issues a localhost certificate from it, and
 * builds the options for both sides from one key store. respond turns each request into a stream
 * of responses: binds, searches, StartTLS, abandon and unbind are answered, and anything else is
 * refused. handler adapts respond for each session.
 */
package org.braledex.opendj.ldap;

import static java.nio.charset.StandardCharsets.UTF_8;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.functions.BiFunction;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;

import org.braledex.opendj.ldap.messages.AbandonRequest;
import org.braledex.opendj.ldap.messages.BindRequest;
import org.braledex.opendj.ldap.messages.ExtendedRequest;
import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.Responses;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.messages.SearchResultEntry;
import org.braledex.opendj.ldap.messages.StartTlsExtendedRequest;
import org.braledex.opendj.ldap.messages.UnbindRequest;
import org.braledex.opendj.security.DeploymentId;
import org.braledex.opendj.security.SslOptions;
import org.braledex.opendj.security.TrustManagers;
import org.braledex.util.Pair;

/** The directory which the tests' LDAP servers serve: an administrator and three users. */
public final class TestDirectory {
    /**
     * ADMIN with PASSWORD is the only named bind that respond accepts; USERS are the DNs a
     * non-base search returns, in this order.
     */
    static final String ADMIN = "cn=admin,dc=example,dc=com";
    static final byte[] PASSWORD = "secret".getBytes(UTF_8);
    static final List<String> USERS = List.of("uid=user.0,dc=example,dc=com", "uid=user.1,dc=example,dc=com",
            "uid=user.2,dc=example,dc=com");

    /**
     * Protects the server key entry; the key manager factory needs the same PIN to read that key
     * back.
     */
    private static final char[] KEY_STORE_PIN = "password".toCharArray();

    /** The TLS options of the servers and of the clients, from one deployment ID. */
    public static final SslOptions SERVER_SSL;
    public static final SslOptions CLIENT_SSL;

    static {
        // Set before generateDeploymentId so that this generation uses the lower cost.
        System.setProperty("org.braledex.opendj.security.DeploymentId.cost", "1000");
        try {
            final DeploymentId deploymentId = DeploymentId.generateDeploymentId(KEY_STORE_PIN);
            final Pair<PrivateKey, X509Certificate> keyPair =
                    deploymentId.generateSslKeyPair(Dn.valueOf("cn=localhost"), List.of("localhost"));
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // Loading with a null stream gives an empty key store, and a key store must be loaded
            // before entries can be set.
            keyStore.load(null, null);
            // The chain lists the server certificate first and then the root CA, so a peer can
            // build the path to the CA.
            keyStore.setKeyEntry("server", keyPair.getFirst(), KEY_STORE_PIN,
                    new Certificate[] { keyPair.getSecond(), deploymentId.getRootCaCertificate() });
            keyStore.setCertificateEntry("ca", deploymentId.getRootCaCertificate());
            final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("PKIX");
            keyManagers.init(keyStore, KEY_STORE_PIN);
            SERVER_SSL = SslOptions.newSslOptions(keyManagers.getKeyManagers()[0], TrustManagers.trustAll());
            // Clients present no key and check servers against this key store, whose CA entry
            // issued the server certificate.
            CLIENT_SSL = SslOptions.newSslOptions(null, TrustManagers.checkUsingKeyStore(keyStore));
        } catch (final Exception e) {
            // Checked exceptions cannot escape a static initializer; wrapping them makes class
            // loading fail, so every later use of the class throws NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestDirectory() {
    }

    /**
     * Answers a request: a bind of the administrator or an anonymous bind, a search of its base entry or of the
     * users, and StartTLS.
     */
    static Flowable<Response> respond(final Request request) {
        if (request instanceof BindRequest) {
            final BindRequest bind = (BindRequest) request;
            // An empty name counts as anonymous whatever password is sent.
            final boolean isAnonymous = bind.getName().isEmpty();
            // Arrays.equals compares the password bytes; a USERS DN bound with "secret" still gets
            // INVALID_CREDENTIALS, because only ADMIN may bind by name.
            final boolean isAdmin = bind.getName().equals(ADMIN) && Arrays.equals(bind.getSimplePassword(), PASSWORD);
            return Flowable.just(Responses.newBindResult(
                    isAnonymous || isAdmin ? ResultCode.SUCCESS : ResultCode.INVALID_CREDENTIALS));
        } else if (request instanceof SearchRequest) {
            final SearchRequest search = (SearchRequest) request;
            // A base search returns the requested DN as a person entry, whether or not it is in
            // USERS, followed by a success result.
            if (search.getScope() == SearchScope.BASE_OBJECT) {
                return Flowable.just(user(search.getName().toString()), Responses.newResult(ResultCode.SUCCESS));
            }
            // Other scopes ignore the base and the filter: three user entries and then one success
            // result, four responses in all.
            return Flowable.fromIterable(USERS)
                           .<Response>map(TestDirectory::user)
                           .concatWith(Flowable.just(Responses.newResult(ResultCode.SUCCESS)));
        } else if (request instanceof ExtendedRequest
                && ((ExtendedRequest<?>) request).getOid().equals(StartTlsExtendedRequest.OID)) {
            return Flowable.just(Responses.newStartTlsExtendedResult(ResultCode.SUCCESS, SERVER_SSL));
        } else if (request instanceof AbandonRequest || request instanceof UnbindRequest) {
            // Abandon and unbind take no response in LDAP, so the stream completes empty.
            return Flowable.empty();
        }
        return Flowable.just(Responses.newResult(ResultCode.UNWILLING_TO_PERFORM));
    }

    static SearchResultEntry user(final String dn) {
        final SearchResultEntry entry = Responses.newSearchResultEntry(Dn.valueOf(dn));
        entry.addAttribute("objectClass", "person");
        return entry;
    }

    /** The handler of each session of the servers. */
    static BiFunction<Integer, Request, Flowable<Response>> handler(final LdapSession session) {
        // The session and the message ID are ignored, so every session gets the same answers.
        return (messageId, request) -> respond(request);
    }
}
