package org.braledex.opendj.ldap.messages;

import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.ResultCode;

/**
 * The extended result, with the optional response name (an OID) and value. Unsolicited
 * notifications, such as the notice of disconnection, are extended results too.
 */
public class ExtendedResult extends Result {
    private String oid;
    private ByteString value;

    ExtendedResult(final ResultCode resultCode) {
        super(resultCode);
    }

    ExtendedResult(final ExtendedResult result) {
        super(result);
        this.oid = result.oid;
        this.value = result.value;
    }

    /**
     * Returns the response name, or {@code null} if there is none.
     *
     * @return The response name, or {@code null}.
     */
    public String getOid() {
        return oid;
    }

    /**
     * Sets the response name.
     *
     * @param oid
     *            The response name, or {@code null} for none.
     * @return This result.
     */
    public ExtendedResult setOid(final String oid) {
        this.oid = oid;
        return this;
    }

    /**
     * Returns the encoded response value, or {@code null} if there is none.
     *
     * @return The response value, or {@code null}.
     */
    public ByteString getValue() {
        return value;
    }

    /**
     * Sets the encoded response value.
     *
     * @param value
     *            The response value, or {@code null} for none.
     * @return This result.
     */
    public ExtendedResult setValue(final ByteString value) {
        this.value = value;
        return this;
    }

    @Override
    public ExtendedResult setResultCode(final ResultCode resultCode) {
        super.setResultCode(resultCode);
        return this;
    }

    @Override
    public ExtendedResult setMatchedDn(final String matchedDn) {
        super.setMatchedDn(matchedDn);
        return this;
    }

    @Override
    public ExtendedResult setDiagnosticMessage(final CharSequence diagnosticMessage) {
        super.setDiagnosticMessage(diagnosticMessage);
        return this;
    }

    @Override
    public ExtendedResult setCause(final Throwable cause) {
        super.setCause(cause);
        return this;
    }

    @Override
    public ResponseType getType() {
        return ResponseType.EXTENDED_RESULT;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(resultCode=" + getResultCode() + ", oid=" + oid
                + ", diagnosticMessage=" + getDiagnosticMessage() + ", controls=" + getControls() + ")";
    }
}
