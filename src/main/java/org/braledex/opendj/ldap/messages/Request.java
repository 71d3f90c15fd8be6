package org.braledex.opendj.ldap.messages;

import java.util.Arrays;
import java.util.List;

import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.DecodeOptions;
import org.braledex.opendj.ldap.controls.Control;
import org.braledex.opendj.ldap.controls.ControlDecoder;

/**
 * An LDAP request.
 */
public interface Request extends ProtocolOp {
    /**
     * The RFC 4511 request types, plus the type of requests which could not be decoded.
     */
    enum RequestType implements Type {
        /** An abandon request, which is never answered. */
        ABANDON(false),
        /** An add request. */
        ADD(true),
        /** A bind request. */
        BIND(true),
        /** A compare request. */
        COMPARE(true),
        /** A delete request. */
        DELETE(true),
        /** An extended request. */
        EXTENDED(true),
        /** A modify request. */
        MODIFY(true),
        /** A modify DN request. */
        MODIFY_DN(true),
        /** A search request. */
        SEARCH(true),
        /** An unbind request, which is never answered. */
        UNBIND(false),
        /** A request which could not be decoded, answered with an error result. */
        INVALID(true);

        private final boolean hasResponse;

        RequestType(final boolean hasResponse) {
            this.hasResponse = hasResponse;
        }

        @Override
        public boolean hasResponse() {
            return hasResponse;
        }
    }

    /**
     * A visitor of requests.
     *
     * @param <R>
     *            The type of the visit result.
     * @param <P>
     *            The type of the visit parameter.
     * @param <E>
     *            The type of the exception a visit may throw.
     */
    interface RequestVisitor<R, P, E extends Exception> {
        /**
         * Visits a request.
         *
         * @param p
         *            The visit parameter.
         * @param request
         *            The visited request.
         * @return The visit result.
         * @throws E
         *             If the visit fails.
         */
        R visitRequest(P p, Request request) throws E;
    }

    /**
     * Applies the provided visitor to this request.
     *
     * @param <R>
     *            The type of the visit result.
     * @param <P>
     *            The type of the visit parameter.
     * @param <E>
     *            The type of the exception a visit may throw.
     * @param v
     *            The visitor.
     * @param p
     *            The visit parameter.
     * @return The visit result.
     * @throws E
     *             If the visit fails.
     */
    <R, P, E extends Exception> R accept(RequestVisitor<R, P, E> v, P p) throws E;

    @Override
    RequestType getType();

    /**
     * Returns the first control of this request having the decoder's OID, decoded by the decoder,
     * or {@code null} if there is none.
     *
     * @param <C>
     *            The type of the decoded control.
     * @param decoder
     *            The control decoder.
     * @param options
     *            The options used to decode the control.
     * @return The decoded control, or {@code null}.
     * @throws DecodeException
     *             If the control cannot be decoded.
     */
    <C extends Control> C getControl(ControlDecoder<C> decoder, DecodeOptions options) throws DecodeException;

    /**
     * Returns the first control of this request having the decoder's OID, decoded by the decoder
     * with the default decode options, or {@code null} if there is none.
     *
     * @param <C>
     *            The type of the decoded control.
     * @param decoder
     *            The control decoder.
     * @return The decoded control, or {@code null}.
     * @throws DecodeException
     *             If the control cannot be decoded.
     */
    default <C extends Control> C getControl(final ControlDecoder<C> decoder) throws DecodeException {
        return getControl(decoder, new DecodeOptions());
    }

    @Override
    List<Control> getControls();

    /**
     * Returns {@code true} if this request has a control with the provided OID.
     *
     * @param oid
     *            The OID of the control.
     * @return {@code true} if this request has such a control.
     */
    boolean containsControl(String oid);

    /**
     * Adds the provided control to this request.
     *
     * @param control
     *            The control to be added.
     * @return This request.
     */
    Request addControl(Control control);

    /**
     * Adds the provided controls to this request.
     *
     * @param controls
     *            The controls to be added.
     * @return This request.
     */
    Request addControls(Iterable<? extends Control> controls);

    /**
     * Removes every control of this request having one of the provided OIDs.
     *
     * @param oids
     *            The OIDs of the controls to be removed.
     * @return This request.
     */
    default Request removeControls(final String... oids) {
        final List<String> removedOids = Arrays.asList(oids);
        getControls().removeIf(control -> removedOids.contains(control.getOid()));
        return this;
    }
}
