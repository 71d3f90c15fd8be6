package org.braledex.opendj.ldap.messages;

import java.util.List;

import org.braledex.opendj.ldap.controls.Control;

/**
 * The LDAPMessage envelope: a message ID, the BER tag of the protocol operation, and the operation
 * itself, which holds the controls.
 */
public final class LdapMessage {
    private final int messageId;
    private final byte protocolOpType;
    private final ProtocolOp protocolOp;

    private LdapMessage(final int messageId, final byte protocolOpType, final ProtocolOp protocolOp) {
        this.messageId = messageId;
        this.protocolOpType = protocolOpType;
        this.protocolOp = protocolOp;
    }

    /**
     * Returns a new message carrying the provided operation under the provided tag, which is not
     * checked.
     *
     * @param messageId
     *            The message ID.
     * @param protocolOpType
     *            The BER tag of the protocol operation.
     * @param protocolOp
     *            The protocol operation.
     * @return The new message.
     */
    public static LdapMessage newLdapMessage(final int messageId, final byte protocolOpType,
            final ProtocolOp protocolOp) {
        return new LdapMessage(messageId, protocolOpType, protocolOp);
    }

    /**
     * Returns a new message carrying the provided request under the tag of its type.
     *
     * @param messageId
     *            The message ID.
     * @param request
     *            The request.
     * @return The new message.
     * @throws IllegalArgumentException
     *             If the request is an invalid request, which is never sent.
     */
    public static LdapMessage newRequestMessage(final int messageId, final Request request) {
        return new LdapMessage(messageId, requestTagOf(request.getType()), request);
    }

    /**
     * Returns a new message carrying the provided extended result under the extended response
     * tag, such as an unsolicited notification with message ID 0.
     *
     * @param messageId
     *            The message ID.
     * @param result
     *            The extended result.
     * @return The new message.
     */
    public static LdapMessage newResponseMessage(final int messageId, final ExtendedResult result) {
        return new LdapMessage(messageId, (byte) 0x78, result);
    }

    /**
     * Returns a new message answering this request message with the provided response. It has the
     * same message ID. A search result entry or reference gets its own tag, and any other response
     * gets the result tag of this request's tag, so that a plain result answers any request.
     *
     * @param response
     *            The response.
     * @return The new message.
     */
    public LdapMessage newResponseMessage(final Response response) {
        final byte tag;
        if (response.getType() == Response.ResponseType.SEARCH_RESULT_ENTRY) {
            tag = 0x64;
        } else if (response.getType() == Response.ResponseType.SEARCH_RESULT_REFERENCE) {
            tag = 0x73;
        } else if (protocolOpType == 0x63) {
            // SearchRequest is answered by SearchResultDone.
            tag = 0x65;
        } else if (protocolOpType == 0x4A) {
            // DelRequest is primitive, its DelResponse constructed.
            tag = 0x6B;
        } else {
            // The other responses follow their request: Bind, Modify, Add, ModifyDN, Compare and
            // Extended.
            tag = (byte) (protocolOpType + 1);
        }
        return new LdapMessage(messageId, tag, response);
    }

    private static byte requestTagOf(final Request.RequestType type) {
        switch (type) {
        case BIND:
            return 0x60;
        case UNBIND:
            return 0x42;
        case SEARCH:
            return 0x63;
        case MODIFY:
            return 0x66;
        case ADD:
            return 0x68;
        case DELETE:
            return 0x4A;
        case MODIFY_DN:
            return 0x6C;
        case COMPARE:
            return 0x6E;
        case ABANDON:
            return 0x50;
        case EXTENDED:
            return 0x77;
        default:
            throw new IllegalArgumentException("A request of type " + type + " cannot be sent");
        }
    }

    /**
     * Returns the message ID.
     *
     * @return The message ID.
     */
    public int getMessageId() {
        return messageId;
    }

    /**
     * Returns the BER tag of the protocol operation.
     *
     * @return The BER tag of the protocol operation.
     */
    public byte getProtocolOpType() {
        return protocolOpType;
    }

    /**
     * Returns the protocol operation, as the type that the caller expects.
     *
     * @param <T>
     *            The expected type of the protocol operation.
     * @return The protocol operation.
     */
    @SuppressWarnings("unchecked")
    public <T extends ProtocolOp> T getProtocolOp() {
        return (T) protocolOp;
    }

    /**
     * Returns the controls of this message, which are those of its protocol operation.
     *
     * @return The controls of this message.
     */
    public List<Control> getControls() {
        return protocolOp.getControls();
    }

    @Override
    public String toString() {
        return "LdapMessage(messageId=" + messageId + ", protocolOpType=" + protocolOpType
                + ", protocolOp=" + protocolOp + ")";
    }
}
