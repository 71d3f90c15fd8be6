package org.braledex.opendj.ldap.messages;

import java.util.ArrayList;
import java.util.List;

import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.controls.Control;

/**
 * The result which ends the answer to a request: the RFC 4511 LDAPResult, plus the local cause of
 * a failure.
 */
public class Result implements Response {
    private final List<Control> controls;
    private final List<String> referralUris;
    private ResultCode resultCode;
    private String matchedDn = "";
    private String diagnosticMessage = "";
    private Throwable cause;

    Result(final ResultCode resultCode) {
        this.resultCode = resultCode;
        this.controls = new ArrayList<>();
        this.referralUris = new ArrayList<>();
    }

    Result(final Result result) {
        this.resultCode = result.resultCode;
        this.matchedDn = result.matchedDn;
        this.diagnosticMessage = result.diagnosticMessage;
        this.cause = result.cause;
        this.controls = new ArrayList<>(result.controls);
        this.referralUris = new ArrayList<>(result.referralUris);
    }

    /**
     * Returns {@code true} if the operation succeeded: the result code is success, compare false
     * or compare true, or SASL bind in progress, which asks for another bind round.
     *
     * @return {@code true} if the operation succeeded.
     */
    public boolean isSuccess() {
        return resultCode.equals(ResultCode.SUCCESS)
                || resultCode.equals(ResultCode.COMPARE_FALSE)
                || resultCode.equals(ResultCode.COMPARE_TRUE)
                || resultCode.equals(ResultCode.SASL_BIND_IN_PROGRESS);
    }

    /**
     * Returns the result code.
     *
     * @return The result code.
     */
    public ResultCode getResultCode() {
        return resultCode;
    }

    /**
     * Sets the result code.
     *
     * @param resultCode
     *            The result code.
     * @return This result.
     */
    public Result setResultCode(final ResultCode resultCode) {
        this.resultCode = resultCode;
        return this;
    }

    /**
     * Returns the matched DN, empty if there is none.
     *
     * @return The matched DN.
     */
    public String getMatchedDn() {
        return matchedDn;
    }

    /**
     * Sets the matched DN.
     *
     * @param matchedDn
     *            The matched DN, or {@code null} for none.
     * @return This result.
     */
    public Result setMatchedDn(final String matchedDn) {
        this.matchedDn = matchedDn != null ? matchedDn : "";
        return this;
    }

    /**
     * Returns the diagnostic message, empty if there is none.
     *
     * @return The diagnostic message.
     */
    public String getDiagnosticMessage() {
        return diagnosticMessage;
    }

    /**
     * Sets the diagnostic message.
     *
     * @param diagnosticMessage
     *            The diagnostic message, or {@code null} for none.
     * @return This result.
     */
    public Result setDiagnosticMessage(final CharSequence diagnosticMessage) {
        this.diagnosticMessage = diagnosticMessage != null ? diagnosticMessage.toString() : "";
        return this;
    }

    /**
     * Returns the local cause of a failed operation, which never travels on the wire, or
     * {@code null}.
     *
     * @return The cause, or {@code null}.
     */
    public Throwable getCause() {
        return cause;
    }

    /**
     * Sets the local cause of a failed operation.
     *
     * @param cause
     *            The cause, or {@code null}.
     * @return This result.
     */
    public Result setCause(final Throwable cause) {
        this.cause = cause;
        return this;
    }

    /**
     * Returns the referral URIs of this result. The list is the one this result holds, so URIs
     * are added to it.
     *
     * @return The referral URIs.
     */
    public List<String> getReferralUris() {
        return referralUris;
    }

    @Override
    public List<Control> getControls() {
        return controls;
    }

    @Override
    public ResponseType getType() {
        return ResponseType.RESULT;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(resultCode=" + resultCode + ", matchedDn=" + matchedDn
                + ", diagnosticMessage=" + diagnosticMessage + ", referralUris=" + referralUris
                + ", controls=" + controls + ")";
    }
}
