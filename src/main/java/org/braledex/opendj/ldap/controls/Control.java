package org.braledex.opendj.ldap.controls;

import org.braledex.opendj.ldap.ByteString;

/**
 * An LDAP control, attached to a request or a response to extend the operation.
 */
public interface Control {
    /**
     * Returns the OID which identifies this control.
     *
     * @return The OID of this control.
     */
    String getOid();

    /**
     * Returns the encoded value of this control, or {@code null} if it has none.
     *
     * @return The value of this control, or {@code null}.
     */
    ByteString getValue();

    /**
     * Returns {@code true} if this control has a value.
     *
     * @return {@code true} if this control has a value.
     */
    boolean hasValue();

    /**
     * Returns {@code true} if the operation must fail when the other party does not support this
     * control.
     *
     * @return {@code true} if this control is critical.
     */
    boolean isCritical();

    /**
     * Returns the user-friendly name of this control.
     *
     * @return The alias of this control.
     */
    String getAlias();
}
