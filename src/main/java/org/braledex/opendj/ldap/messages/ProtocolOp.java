package org.braledex.opendj.ldap.messages;

import java.util.List;

import org.braledex.opendj.ldap.controls.Control;

/**
 * The protocol operation that an LDAP message carries: a request or a response.
 */
public interface ProtocolOp {
    /**
     * The type of a protocol operation.
     */
    interface Type {
        /**
         * Returns {@code true} if an operation of this type is answered with responses.
         *
         * @return {@code true} if an operation of this type is answered.
         */
        boolean hasResponse();
    }

    /**
     * Returns the type of this protocol operation.
     *
     * @return The type of this protocol operation.
     */
    Type getType();

    /**
     * Returns the controls of this protocol operation. The list is the one this operation holds, so
     * it may be changed when the operation accepts controls.
     *
     * @return The controls of this protocol operation.
     */
    List<Control> getControls();
}
