package com.braledex.opendj.ldap.controls;

import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.controls.Control;
import org.braledex.opendj.ldap.controls.ControlDecoder;
import org.braledex.opendj.ldap.controls.Controls;

/**
 * Asks a load balancer to send every request carrying the same affinity value to the same server.
 * The value is opaque: only its bytes count.
 */
public final class AffinityControl implements Control {

    public static final String OID = "1.3.6.1.4.1.36733.2.1.5.2";
    public static final String ALIAS = "Affinity";
    public static final ControlDecoder<AffinityControl> DECODER = Controls.newRequestControlDecoderWithValue(
            AffinityControl.class, OID, ALIAS, control -> newControl(control.getValue(), control.isCritical()));

    private final ByteString affinityValue;
    private final boolean isCritical;

    /**
     * Returns a new affinity control.
     *
     * @param affinityValue
     *            The affinity value.
     * @param isCritical
     *            The criticality of the control.
     * @return The new affinity control.
     */
    public static AffinityControl newControl(final ByteString affinityValue, final boolean isCritical) {
        return new AffinityControl(affinityValue, isCritical);
    }

    private AffinityControl(final ByteString affinityValue, final boolean isCritical) {
        this.affinityValue = affinityValue;
        this.isCritical = isCritical;
    }

    /**
     * Returns the affinity value.
     *
     * @return The affinity value.
     */
    public ByteString getAffinityValue() {
        return affinityValue;
    }

    @Override
    public String getOid() {
        return OID;
    }

    @Override
    public ByteString getValue() {
        return affinityValue;
    }

    @Override
    public boolean hasValue() {
        return true;
    }

    @Override
    public boolean isCritical() {
        return isCritical;
    }

    @Override
    public String getAlias() {
        return ALIAS;
    }

    @Override
    public String toString() {
        return "AffinityControl(oid=" + OID + ", criticality=" + isCritical + ", value=" + affinityValue + ")";
    }
}
