/*
 * Checks the protocol-op tags that LdapMessage gives to requests and to the responses built from
 * them. A response takes the request's message ID and a tag chosen by the request's operation, so
 * one plain Result becomes a bind, search-done, extended or add response depending on what it
 * answers, while search entries and references keep their own tags.
 */
package org.braledex.opendj.ldap.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.LdapException;
import org.braledex.opendj.ldap.ResultCode;
import org.braledex.opendj.ldap.SearchScope;
import org.braledex.opendj.ldap.messages.Request.RequestType;
import org.junit.jupiter.api.Test;

class LdapMessageTest {

    private static final Result RESULT = Responses.newResult(ResultCode.OTHER);

    @Test
    void responsesTakeTheirTagFromTheRequest() {
        final LdapMessage bind = LdapMessage.newRequestMessage(7, Requests.newSimpleBindRequest("", new byte[0]));
        // These are the LDAP APPLICATION tags: 0x60 is the constructed [APPLICATION 0] bind
        // request, and 0x61 is its response.
        assertEquals(0x60, bind.getProtocolOpType());
        assertEquals(7, bind.newResponseMessage(RESULT).getMessageId());
        assertEquals(0x61, bind.newResponseMessage(RESULT).getProtocolOpType());

        final LdapMessage search = LdapMessage.newRequestMessage(8,
                Requests.newSearchRequest("dc=example", SearchScope.BASE_OBJECT));
        assertEquals(0x63, search.getProtocolOpType());
        // Within one search the response type picks the tag: 0x64 for an entry, 0x73 for a
        // reference, and 0x65 (search done) for a plain result.
        assertEquals(0x64, search.newResponseMessage(
                Responses.newSearchResultEntry(Dn.valueOf("dc=example"))).getProtocolOpType());
        assertEquals(0x73, search.newResponseMessage(
                Responses.newSearchResultReference(List.of("ldap://other/"))).getProtocolOpType());
        assertEquals(0x65, search.newResponseMessage(RESULT).getProtocolOpType());

        final LdapMessage startTls = LdapMessage.newRequestMessage(9, Requests.newStartTlsExtendedRequest(null));
        assertEquals(0x77, startTls.getProtocolOpType());
        assertEquals(0x78, startTls.newResponseMessage(RESULT).getProtocolOpType());

        // An invalid request is answered under the tag it arrived with.
        final LdapMessage invalidAdd = LdapMessage.newLdapMessage(10, (byte) 0x68, Requests.newInvalidRequest(
                RequestType.ADD, "bad", LdapException.newLdapException(ResultCode.PROTOCOL_ERROR)));
        // The arrival tag 0x68 is an add request, so the result gets the add response tag 0x69.
        assertEquals(0x69, invalidAdd.newResponseMessage(RESULT).getProtocolOpType());

        // Unbind and abandon are primitive, [APPLICATION 2] and [APPLICATION 16], so their 0x20
        // constructed bit is clear.
        assertEquals(0x42, LdapMessage.newRequestMessage(11, Requests.newUnbindRequest()).getProtocolOpType());
        assertEquals(0x50, LdapMessage.newRequestMessage(12, Requests.newAbandonRequest(8)).getProtocolOpType());
        // Message ID 0 with the notice-of-disconnection OID makes an unsolicited notification,
        // built directly as a response, which still takes the extended response tag.
        final LdapMessage notice = LdapMessage.newResponseMessage(0,
                Responses.newGenericExtendedResult(ResultCode.UNAVAILABLE).setOid("1.3.6.1.4.1.1466.20036"));
        assertEquals(0x78, notice.getProtocolOpType());
    }
}
