package org.braledex.opendj.ldap;

import com.braledex.opendj.ldap.CoreMessages;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;

import java.io.Closeable;

import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.SearchRequest;
import org.braledex.opendj.ldap.messages.SearchResultEntry;
import org.braledex.opendj.ldap.messages.UnbindRequest;

/**
 * A socket connected to an LDAP server, sending requests and receiving their responses. The request is sent when
 * its response flowable is subscribed. On the sockets of the network client, which {@code LdapClients.newLdapClient}
 * returns, the flowable may be subscribed once, and an unsuccessful final result ends it with an
 * {@link LdapException}. The sockets of the internal client hand on the handler's responses unchanged, failed results
 * included.
 */
public interface LdapClientSocket extends Closeable {
    /**
     * Returns the responses to the provided request, which is sent on subscription.
     *
     * @param request
     *            The request.
     * @param handle
     *            The handle which abandons or cancels the request.
     * @return The responses to the request.
     */
    Flowable<Response> send(Request request, RequestHandle handle);

    /**
     * Returns the responses to the provided request, which is sent on subscription.
     *
     * @param request
     *            The request.
     * @return The responses to the request.
     */
    default Flowable<Response> send(final Request request) {
        return send(request, RequestHandle.newRequestHandle());
    }

    /**
     * Returns the single entry which the provided search returns. The single fails if the search returns no entry
     * or several.
     *
     * @param request
     *            The search request.
     * @return The single entry which the search returns.
     */
    default Single<SearchResultEntry> searchSingleEntry(final SearchRequest request) {
        return send(request).ofType(SearchResultEntry.class).singleOrError();
    }

    /**
     * Registers a listener of the events of this socket.
     *
     * @param listener
     *            The listener.
     */
    void addConnectionEventListener(ConnectionEventListener listener);

    /**
     * Removes a listener of the events of this socket.
     *
     * @param listener
     *            The listener.
     */
    void removeConnectionEventListener(ConnectionEventListener listener);

    /**
     * Sends the provided unbind request, then closes this socket.
     *
     * @param request
     *            The unbind request.
     * @param reason
     *            The reason of the close.
     */
    void close(UnbindRequest request, String reason);

    /** Sends an unbind request, then closes this socket. */
    @Override
    default void close() {
        close(Requests.newUnbindRequest(), CoreMessages.LDAP_CLIENT_CLOSE_CALLED.toString());
    }

    /**
     * Returns {@code true} once this socket was closed by its owner.
     *
     * @return {@code true} once this socket was closed.
     */
    boolean isClosed();

    /**
     * Returns {@code true} while this socket can send requests: it is neither closed nor failed.
     *
     * @return {@code true} while this socket can send requests.
     */
    boolean isValid();
}
