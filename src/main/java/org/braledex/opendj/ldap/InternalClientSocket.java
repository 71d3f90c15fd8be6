package org.braledex.opendj.ldap;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.functions.BiFunction;

import java.util.concurrent.atomic.AtomicInteger;

import org.braledex.opendj.ldap.messages.Request;
import org.braledex.opendj.ldap.messages.Requests;
import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.Result;
import org.braledex.opendj.ldap.messages.UnbindRequest;
import org.reactivestreams.Subscription;

/**
 * A socket which dispatches requests directly to a response handler function
 * within the local JVM.
 */
final class InternalClientSocket implements LdapClientSocket {

    /** Request handler. */
    private final BiFunction<Integer, Request, Flowable<Response>> requestHandler;

    /** Message ID generator for this connection, from 1 because 0 is reserved for unsolicited notifications. */
    private final AtomicInteger messageIdSeq = new AtomicInteger(1);

    /**
     * Every request sent through this socket goes to this function together with its message ID.
     */
    InternalClientSocket(
            final BiFunction<Integer, Request, Flowable<Response>> requestHandler) {
        this.requestHandler = requestHandler;
    }

    @Override
    public Flowable<Response> send(Request request, RequestHandle handle) {
        return Flowable.defer(() -> {
            // The ID is taken when the stream is subscribed, not when send is called, because of
            // defer; each resubscription gets a fresh ID. IDs start at 1 for each socket.
            int messageId = messageIdSeq.getAndIncrement();
            Flowable<Response> result = requestHandler.apply(messageId, request);
            // Abandon and cancel requests are built lazily from the same message ID; when run,
            // they go through this socket and take IDs of their own.
            return result.doOnSubscribe((Subscription subscription) -> {
                // Register how this request can be abandoned or cancelled
                handle.registerProcessor(messageId,
                        send(Requests.newAbandonRequest(messageId)).ignoreElements(),
                        send(Requests.newCancelExtendedRequest(messageId)).ofType(Result.class).lastOrError());
            });
        });
    }

    @Override
    public void addConnectionEventListener(ConnectionEventListener listener) {
        // No-op.
    }

    @Override
    public void removeConnectionEventListener(ConnectionEventListener listener) {
        // No-op.
    }

    @Override
    public void close(UnbindRequest request, String reason) {
        // No-op.
    }

    /**
     * Closing does nothing, so the socket always reports itself as open.
     */
    @Override
    public boolean isClosed() {
        return false;
    }

    /**
     * There is no connection that could fail, so the socket is always valid.
     */
    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + requestHandler + ")";
    }

}
