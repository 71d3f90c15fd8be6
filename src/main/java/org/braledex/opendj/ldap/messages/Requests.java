package org.braledex.opendj.ldap.messages;

import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslException;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.messages.Request.RequestType;
import org.braledex.opendj.security.SslOptions;

/**
 * Factories of requests, and the tests and copies made of them.
 */
public final class Requests {
    /** The OID of the persistent search request control. */
    private static final String PERSISTENT_SEARCH_OID = "2.16.840.1.113730.3.4.3";

    private Requests() {
        // Prevent instantiation.
    }

    /**
     * Returns a new simple bind request. An empty name and password make an anonymous bind.
     *
     * @param name
     *            The name of the user to be authenticated.
     * @param password
     *            The password of the user.
     * @return The new simple bind request.
     */
    public static BindRequest newSimpleBindRequest(final String name, final byte[] password) {
        return new BindRequest(name, password, null, null, null);
    }

    /**
     * Returns a new SASL bind request which the provided SASL client drives. Its credentials are
     * the client's initial response, if the mechanism has one.
     *
     * @param saslClient
     *            The SASL client.
     * @return The new SASL bind request.
     * @throws SaslException
     *             If the SASL client fails to compute its initial response.
     */
    public static BindRequest newSaslBindRequest(final SaslClient saslClient) throws SaslException {
        final ByteString credentials = saslClient.hasInitialResponse()
                ? ByteString.wrap(saslClient.evaluateChallenge(new byte[0]))
                : null;
        return new BindRequest("", null, saslClient.getMechanismName(), credentials, saslClient);
    }

    /**
     * Returns a new SASL bind request without a SASL client, such as one received by a server.
     *
     * @param name
     *            The name in the request, usually empty.
     * @param mechanism
     *            The SASL mechanism.
     * @param credentials
     *            The SASL credentials, or {@code null} if there are none.
     * @return The new SASL bind request.
     */
    public static BindRequest newSaslBindRequest(final String name, final String mechanism,
            final ByteString credentials) {
        return new BindRequest(name, null, mechanism, credentials, null);
    }

    /**
     * Returns a new search request with the filter {@code (objectClass=*)}.
     *
     * @param name
     *            The base DN of the search.
     * @param scope
     *            The scope of the search.
     * @return The new search request.
     */
    public static SearchRequest newSearchRequest(final String name, final SearchScope scope) {
        return newSearchRequest(Dn.valueOf(name), scope, Filter.objectClassPresent());
    }

    /**
     * Returns a new search request.
     *
     * @param name
     *            The base DN of the search.
     * @param scope
     *            The scope of the search.
     * @param filter
     *            The filter of the search.
     * @return The new search request.
     */
    public static SearchRequest newSearchRequest(final Dn name, final SearchScope scope, final Filter filter) {
        return new SearchRequest(name, scope, filter);
    }

    /**
     * Returns a new StartTLS extended request.
     *
     * @param sslOptions
     *            The TLS options used once the server accepts the request.
     * @return The new StartTLS extended request.
     */
    public static StartTlsExtendedRequest newStartTlsExtendedRequest(final SslOptions sslOptions) {
        return new StartTlsExtendedRequest(sslOptions);
    }

    /**
     * Returns a new cancel extended request.
     *
     * @param requestId
     *            The message ID of the request to be cancelled.
     * @return The new cancel extended request.
     */
    public static CancelExtendedRequest newCancelExtendedRequest(final int requestId) {
        return new CancelExtendedRequest(requestId);
    }

    /**
     * Returns a new extended request which holds its OID and value as they are.
     *
     * @param oid
     *            The OID of the request.
     * @param value
     *            The encoded value of the request, or {@code null} if it has none.
     * @return The new extended request.
     */
    public static ExtendedRequest<ExtendedResult> newGenericExtendedRequest(final String oid,
            final ByteString value) {
        return new GenericExtendedRequest(oid, value);
    }

    /**
     * Returns a new abandon request.
     *
     * @param requestId
     *            The message ID of the request to be abandoned.
     * @return The new abandon request.
     */
    public static AbandonRequest newAbandonRequest(final int requestId) {
        return new AbandonRequest(requestId);
    }

    /**
     * Returns a new unbind request.
     *
     * @return The new unbind request.
     */
    public static UnbindRequest newUnbindRequest() {
        return new UnbindRequest();
    }

    /**
     * Returns a new request standing for one which could not be decoded.
     *
     * @param invalidRequestType
     *            The type the request would have had.
     * @param rawDn
     *            The undecoded DN of the request, or {@code null}.
     * @param reason
     *            Why the request could not be decoded.
     * @return The new invalid request.
     */
    public static InvalidRequest newInvalidRequest(final RequestType invalidRequestType, final String rawDn,
            final LdapException reason) {
        return new InvalidRequest(invalidRequestType, rawDn, reason);
    }

    /**
     * Returns a copy of the provided bind request, with a list of controls of its own. A SASL bind
     * request copy shares the SASL client.
     *
     * @param request
     *            The request to be copied.
     * @return The copy.
     */
    public static BindRequest copyOfBindRequest(final BindRequest request) {
        return request.copy();
    }

    /**
     * Returns a copy of the provided search request, with lists of controls and attributes of its
     * own.
     *
     * @param request
     *            The request to be copied.
     * @return The copy.
     */
    public static SearchRequest copyOfSearchRequest(final SearchRequest request) {
        return request.copy();
    }

    /**
     * Returns a copy of the provided request, whose controls can be changed without changing the
     * original. The values of the request are shared. An invalid request, which has no controls,
     * is returned as it is.
     *
     * @param request
     *            The request to be copied.
     * @return The copy.
     */
    public static Request shallowCopyOfRequest(final Request request) {
        return request instanceof AbstractRequest ? ((AbstractRequest) request).copy() : request;
    }

    /**
     * Returns {@code true} if the provided request is a persistent search, which has no end.
     *
     * @param request
     *            The request.
     * @return {@code true} if the request is a persistent search.
     */
    public static boolean isPersistentSearch(final Request request) {
        return request.getType() == RequestType.SEARCH && request.containsControl(PERSISTENT_SEARCH_OID);
    }

    /**
     * Returns {@code true} if the provided request is a cancel extended request.
     *
     * @param request
     *            The request.
     * @return {@code true} if the request is a cancel extended request.
     */
    public static boolean isCancel(final Request request) {
        return request instanceof ExtendedRequest
                && CancelExtendedRequest.OID.equals(((ExtendedRequest<?>) request).getOid());
    }

    /**
     * Returns the DN that the provided request targets: the base of a search or the name of a
     * bind, or {@code null} if the request has none or the bind name is not a DN.
     *
     * @param request
     *            The request.
     * @return The DN that the request targets, or {@code null}.
     */
    public static Dn dnOfRequest(final Request request) {
        if (request instanceof SearchRequest) {
            return ((SearchRequest) request).getName();
        } else if (request instanceof BindRequest) {
            try {
                return Dn.valueOf(((BindRequest) request).getName());
            } catch (final LocalizedIllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }
}
