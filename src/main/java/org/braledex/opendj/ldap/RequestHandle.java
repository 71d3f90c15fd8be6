package org.braledex.opendj.ldap;

import static org.braledex.opendj.ldap.LdapException.newLdapClientException;
import static org.braledex.opendj.ldap.LdapException.newLdapException;
import static org.braledex.opendj.ldap.ResultCode.CANNOT_CANCEL;
import static org.braledex.opendj.ldap.ResultCode.SUCCESS;
import static org.braledex.opendj.ldap.ResultCode.TOO_LATE;
import static org.braledex.opendj.ldap.messages.Responses.newGenericExtendedResult;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.functions.Supplier;
import io.reactivex.rxjava3.subjects.CompletableSubject;
import io.reactivex.rxjava3.subjects.SingleSubject;

import org.braledex.opendj.ldap.messages.Response;
import org.braledex.opendj.ldap.messages.Result;

/**
 * A handle which may be used to control an in-progress request. A request handle provides access
 * to:
 * <ul>
 * <li>the messageID which identifies the request and which may be used by clients to abandon the
 * request
 * <li>methods for abandoning and cancelling the request
 * </ul>
 */
public final class RequestHandle {
    /**
     * One shared instance with an empty stack trace, reused for every cancel that arrives after
     * the final result.
     */
    private static final LdapException CANCEL_TOO_LATE = newLdapException(newGenericExtendedResult(TOO_LATE));

    /**
     * The request used for abandoning the in-progress request. This request can be used to trigger
     * multiple actions when abandon is invoked. The action should be aware that the corresponding
     * abandon result should be returned to the output, no further action is required other than
     * Completable completing on success or failure.
     */
    private final CompletableSubject abandonRequest = CompletableSubject.create();

    /**
     * The request used for cancelling the in-progress request. This request can be used to trigger
     * multiple actions when cancel is invoked. The action should be aware that the corresponding
     * cancel result should be returned to the output, no further action is required other than
     * Single completing on success or failure.
     */
    private final CompletableSubject cancelRequest = CompletableSubject.create();

    /**
     * The result used to return the outcome of cancelling the in-progress request.
     */
    private final SingleSubject<Result> cancelResult = SingleSubject.create();

    /**
     * The result used to return the outcome of abandoning the in-progress request.
     */
    private final CompletableSubject abandonResult = CompletableSubject.create();

    /**
     * The links of a nested request handle with its parent.
     */
    private final CompositeDisposable nestedSubscription = new CompositeDisposable();

    /** The messageID. Use -1 as an arbitrary default value. */
    private volatile int messageId = -1;

    static {
        // Shared exception instance: its stack trace carries no useful information.
        CANCEL_TOO_LATE.setStackTrace(new StackTraceElement[0]);
    }

    private RequestHandle() {
    }

    /**
     * Creates a new root request handle.
     *
     * @return A new root request handle.
     */
    public static RequestHandle newRequestHandle() {
        return new RequestHandle();
    }

    /**
     * Attempts to abandon the operation. To find out when the abandon result has notified by the
     * server, for example:
     *
     * <pre>
     * RequestHandle handle = ...;
     * handle.abandon().subscribe();
     * </pre>
     *
     * Invoking this method twice has no effect.
     *
     * @return A Completable which completes on successful abandon.
     */
    public Completable abandon() {
        // The abandon is only triggered when the returned Completable is subscribed. Repeat
        // subscriptions are harmless because a CompletableSubject ignores every completion after
        // the first.
        return abandonResult.doOnSubscribe(disposable -> abandonRequest.onComplete());
    }

    /**
     * Register an abandon processor to be invoked when abandon is called.
     *
     * @param action
     *            The action callable.
     */
    void registerAbandonProcessor(final Supplier<Completable> action) {
        // The action runs only once abandon has been triggered. If several processors are
        // registered, each runs, but only the first to terminate decides the outcome seen by
        // abandon() subscribers.
        abandonRequest
                .andThen(Completable.defer(action))
                .subscribe(abandonResult);
    }

    /**
     * Returns true if the operation has been abandoned.
     *
     * @return True if the operation has been abandoned.
     */
    boolean isAbandoned() {
        // True as soon as abandon is triggered here or through a linked handle, even if the
        // abandon processing later fails.
        return abandonRequest.hasComplete();
    }

    /**
     * Attempts to cancel the operation notifying the result to the client once this has been
     * successfully completed.
     *
     * Clients should check the result code to find out if the operation was cancelled. For
     * example:
     *
     * <pre>
     * RequestHandle handle = ...;
     * handle.cancel()
     *       .doOnSuccess(result -> {
     *           // response was returned to client
     *       })
     *       .doOnError(ldapException -> {
     *           // response did not reach client or could not be cancelled
     *       }).subscribe()
     * </pre>
     *
     * @return A Single which completes on cancel.
     */
    public Single<Result> cancel() {
        return cancelResult.doOnSubscribe(disposable -> cancelRequest.onComplete());
    }

    /**
     * Register a cancel processor to be invoked when cancel is called.
     *
     * @param action
     *            The action callable.
     */
    void registerCancelProcessor(final Supplier<Single<Result>> action) {
        // Failures of the action are turned into a Result carrying an error code, so cancel()
        // subscribers see them as a result rather than as an error. Only the first terminal event
        // reaches cancelResult.
        cancelRequest
                .andThen(Single.defer(action))
                .onErrorReturn(throwable -> newLdapClientException(throwable).getResult())
                .subscribe(cancelResult);
    }

    /**
     * Returns true if the operation has been cancelled.
     *
     * @return True if the operation has been cancelled.
     */
    boolean isCancelled() {
        return cancelRequest.hasComplete();
    }

    /**
     * Creates a new nested request handle. Abandoning or cancelling the nested request handle will
     * abandon or attempt to cancel this request handle.
     *
     * @return The nested request handle.
     */
    RequestHandle newNestedRequestHandle() {
        final RequestHandle nestedHandle = newRequestHandle();

        // Bi-directional subscriptions, kept by the nested handle so that detach() unlinks them.
        nestedHandle.nestedSubscription.add(abandonRequest.subscribe(nestedHandle.abandonRequest::onComplete));
        // Linking both ways makes a trigger on either handle trigger the other. The cycle stops
        // because an already completed subject ignores further completions. If this handle was
        // already triggered, the nested one completes at once.
        nestedHandle.nestedSubscription.add(nestedHandle.abandonRequest.subscribe(abandonRequest::onComplete));

        nestedHandle.nestedSubscription.add(cancelRequest.subscribe(nestedHandle.cancelRequest::onComplete));
        nestedHandle.nestedSubscription.add(nestedHandle.cancelRequest.subscribe(cancelRequest::onComplete));

        return nestedHandle;
    }

    /**
     * Unlinks this nested request handle from its parent.
     */
    void detach() {
        nestedSubscription.dispose();
    }

    /**
     * Returns the message ID of this request.
     *
     * @return The message ID of this request.
     */
    public int getMessageId() {
        return messageId;
    }

    /**
     * Sets the message ID of this request.
     *
     * @param messageId
     *            The message ID for this request.
     */
    void setMessageId(final int messageId) {
        this.messageId = messageId;
    }

    /**
     * Registers how the request with the provided message ID is abandoned and cancelled. Both actions run only when
     * {@link #abandon()} or {@link #cancel()} is called, even if that happened before.
     *
     * @param messageId
     *            The message ID of the request.
     * @param abandon
     *            Abandons the request.
     * @param cancel
     *            Cancels the request, giving the result of the cancel.
     */
    void registerProcessor(final int messageId, final Completable abandon, final Single<Result> cancel) {
        setMessageId(messageId);
        registerAbandonProcessor(() -> abandon);
        registerCancelProcessor(() -> cancel);
    }

    /**
     * Records that the request with the provided message ID cannot be cancelled: abandoning it does nothing and
     * cancelling it gives a {@link ResultCode#CANNOT_CANCEL} result, without sending anything.
     *
     * @param messageId
     *            The message ID of the request.
     */
    void cannotCancel(final int messageId) {
        registerProcessor(messageId, Completable.complete(), Single.just(newGenericExtendedResult(CANNOT_CANCEL)));
    }

    /**
     * Attach to the response Flowable. Requests which wish to respond to the Cancel will need to
     * attach to the response in order for the request handle to notify the cancel.
     *
     * @param response
     *            The response Flowable to monitor.
     * @return The response Flowable notifying the cancel result.
     */
    Flowable<Response> monitorRequestState(final Flowable<Response> response) {
        // Cancel outcomes are taken from the response stream, so a request that never attaches
        // here can leave cancel() pending.
        return response
                .doOnNext(this::notifyCancelResult)
                .doOnError(this::notifyCancelResult);
    }

    private void notifyCancelResult(final Response response) {
        // Only a final Result counts; intermediate responses pass unchanged. This fires even if no
        // cancel was requested, so a later cancel() fails with TOO_LATE.
        if (response instanceof Result) {
            // The cancellation was too late. The result message has already been returned
            cancelResult.onError(CANCEL_TOO_LATE);
        }
    }

    private void notifyCancelResult(final Throwable error) {
        if (error instanceof CancelledResultException) {
            // The stream ended because of the cancel, so the cancel is reported as successful.
            cancelResult.onSuccess(newGenericExtendedResult(SUCCESS));
        } else {
            // Any other failure means the operation ended for another reason, so the cancel is
            // reported as too late.
            cancelResult.onError(newLdapException(TOO_LATE,
                                                  error));
        }
    }
}
