package org.braledex.opendj.ldap.messages;

/**
 * The unbind request, which ends the session and is never answered.
 */
public final class UnbindRequest extends AbstractRequest {
    UnbindRequest() {
        // Nothing to do.
    }

    @Override
    public RequestType getType() {
        return RequestType.UNBIND;
    }
}
