package org.braledex.opendj.ldap.controls;

import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.DecodeOptions;

/**
 * Turns a control found on a message into a control of type {@code C}. Each decoder belongs to
 * one direction, requests or responses, because a request control and a response control may
 * share an OID.
 *
 * @param <C>
 *            The type of the decoded control.
 */
public interface ControlDecoder<C extends Control> {
    /**
     * Returns the OID of the controls that this decoder decodes.
     *
     * @return The OID of the decoded controls.
     */
    String getOid();

    /**
     * Decodes the provided control, which has this decoder's OID. A control which already has type
     * {@code C} is returned unchanged.
     *
     * @param control
     *            The control to be decoded.
     * @param options
     *            The options used to decode the control value.
     * @return The decoded control.
     * @throws DecodeException
     *             If the control cannot be decoded.
     */
    C decodeControl(Control control, DecodeOptions options) throws DecodeException;
}
