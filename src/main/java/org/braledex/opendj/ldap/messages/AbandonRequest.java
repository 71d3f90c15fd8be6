package org.braledex.opendj.ldap.messages;

/**
 * The abandon request, which asks the server to stop an operation and is never answered.
 */
public final class AbandonRequest extends AbstractRequest {
    private final int requestId;

    AbandonRequest(final int requestId) {
        this.requestId = requestId;
    }

    /**
     * Returns the message ID of the request to be abandoned.
     *
     * @return The message ID of the request to be abandoned.
     */
    public int getRequestId() {
        return requestId;
    }

    @Override
    public RequestType getType() {
        return RequestType.ABANDON;
    }

    @Override
    public String toString() {
        return "AbandonRequest(requestId=" + requestId + ", controls=" + getControls() + ")";
    }
}
