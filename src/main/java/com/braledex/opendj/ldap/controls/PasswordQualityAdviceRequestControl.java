/*
 * Models a request control that carries no value and is defined only by a fixed OID, one alias and
 * its criticality. Only two instances ever exist, one critical and one not, and both newControl
 * and DECODER hand back one of them, so equal criticality means the same object.
 */
package com.braledex.opendj.ldap.controls;

import java.util.List;

import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.controls.Control;
import org.braledex.opendj.ldap.controls.ControlDecoder;
import org.braledex.opendj.ldap.controls.Controls;

public final class PasswordQualityAdviceRequestControl implements Control {

    public static final String OID = "1.3.6.1.4.1.36733.2.1.5.5";
    public static final List<String> ALIASES = List.of("PasswordQualityAdvice");
    private static final PasswordQualityAdviceRequestControl CRITICAL_INSTANCE = new PasswordQualityAdviceRequestControl(true);
    private static final PasswordQualityAdviceRequestControl NON_CRITICAL_INSTANCE = new PasswordQualityAdviceRequestControl(false);
    /**
     * The decoder takes only the criticality from the incoming control and maps it through
     * newControl, so a decoded control is one of the two shared instances.
     */
    public static final ControlDecoder<PasswordQualityAdviceRequestControl> DECODER =
            Controls.newRequestControlDecoderWithoutValue(PasswordQualityAdviceRequestControl.class, OID, ALIASES.get(0), control -> newControl(control.isCritical()));

    private final boolean isCritical;

    public static PasswordQualityAdviceRequestControl newControl(boolean isCritical) {
        return isCritical ? CRITICAL_INSTANCE : NON_CRITICAL_INSTANCE;
    }

    private PasswordQualityAdviceRequestControl(boolean isCritical) {
        this.isCritical = isCritical;
    }

    @Override
    public String getOid() {
        return OID;
    }

    @Override
    public ByteString getValue() {
        // No value is encoded, matching hasValue returning false.
        return null;
    }

    @Override
    public boolean hasValue() {
        return false;
    }

    @Override
    public boolean isCritical() {
        return isCritical;
    }

    @Override
    public String toString() {
        return "PasswordQualityAdviceRequestControl(oid=" + getOid() + ", criticality=" + isCritical() + ")";
    }

    @Override
    public String getAlias() {
        // Returns the same first alias that DECODER is registered under.
        return ALIASES.get(0);
    }
}
