package org.braledex.opendj.ldap.messages;

/**
 * An LDAP response: a result, which ends the answer to a request, or an intermediate response
 * such as a search result entry.
 */
public interface Response extends ProtocolOp {
    /**
     * The response types. No response is answered.
     */
    enum ResponseType implements Type {
        /** A result which is not specific to one request type. */
        RESULT,
        /** A bind result. */
        BIND_RESULT,
        /** An extended result. */
        EXTENDED_RESULT,
        /** A search result entry. */
        SEARCH_RESULT_ENTRY,
        /** A search result reference. */
        SEARCH_RESULT_REFERENCE;

        @Override
        public boolean hasResponse() {
            return false;
        }
    }

    @Override
    ResponseType getType();
}
