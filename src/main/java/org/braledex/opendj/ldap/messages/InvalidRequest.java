package org.braledex.opendj.ldap.messages;

import java.util.Collections;
import java.util.List;

import org.braledex.opendj.ldap.DecodeOptions;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.controls.Control;
import org.braledex.opendj.ldap.controls.ControlDecoder;

/**
 * An invalid request message which could not be fully decoded.
 */
public final class InvalidRequest implements Request {
    private final RequestType invalidRequestType;
    private final String rawDn;
    private final LdapException reason;

    /**
     * The reason must not be null, because toString reads its message. The raw DN is kept as the
     * undecoded string.
     */
    InvalidRequest(RequestType invalidRequestType, String rawDn, LdapException reason) {
        this.invalidRequestType = invalidRequestType;
        this.rawDn = rawDn;
        this.reason = reason;
    }

    public RequestType getInvalidRequestType() {
        return invalidRequestType;
    }

    public String getRawDn() {
        return rawDn;
    }

    public LdapException getReason() {
        return reason;
    }

    @Override
    public <R, P, E extends Exception> R accept(RequestVisitor<R, P, E> v, P p) throws E {
        // Dispatches to the visitor's general visitRequest method, passing the parameter first.
        return v.visitRequest(p, this);
    }

    @Override
    public RequestType getType() {
        // Always reports INVALID; the type the message would have had if decoding had succeeded is
        // kept separately and returned by getInvalidRequestType.
        return RequestType.INVALID;
    }

    @Override
    public <C extends Control> C getControl(ControlDecoder<C> decoder, DecodeOptions options) {
        // This message does not have any controls.
        return null;
    }

    @Override
    public List<Control> getControls() {
        // This message does not have any controls.
        return Collections.emptyList();
    }

    @Override
    public boolean containsControl(String oid) {
        // This message does not have any controls.
        return false;
    }

    /**
     * No control can ever be attached, so both add methods always throw.
     */
    @Override
    public InvalidRequest addControl(Control control) {
        // This message does not have any controls.
        throw new UnsupportedOperationException();
    }

    @Override
    public InvalidRequest addControls(Iterable<? extends Control> controls) {
        // This message does not have any controls.
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        // The raw DN is left out of this text.
        return "InvalidRequest(" +
                "invalidRequestType=" + invalidRequestType +
                ", reason=" + reason.getMessage() +
                ")";
    }

}
