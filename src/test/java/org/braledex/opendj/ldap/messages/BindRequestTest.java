/*
 * Walks a CRAM-MD5 SASL bind through its rounds. The first request carries the mechanism and no
 * credentials; evaluating the server's challenge gives a second request whose credentials begin
 * with the user name; once the client is complete, a further challenge gives null.
 */
package org.braledex.opendj.ldap.messages;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslClient;

import org.junit.jupiter.api.Test;

class BindRequestTest {

    @Test
    void saslRoundsEndWhenTheClientIsComplete() throws Exception {
        // The handler expects the name callback at index 0 and the password callback at index 1.
        final SaslClient saslClient = Sasl.createSaslClient(new String[] { "CRAM-MD5" }, null, "ldap", "localhost",
                Map.of(), callbacks -> {
                    ((NameCallback) callbacks[0]).setName("user");
                    ((PasswordCallback) callbacks[1]).setPassword("secret".toCharArray());
                });
        final BindRequest bind = Requests.newSaslBindRequest(saslClient);
        assertTrue(bind.isSaslBindRequest());
        assertEquals("CRAM-MD5", bind.getSaslMechanism());
        // CRAM-MD5 has no initial response, so the first round sends no credentials.
        assertNull(bind.getSaslCredentials());

        final BindRequest nextRound = bind.evaluateSaslChallenge("<1.2@localhost>".getBytes(UTF_8));
        assertEquals("CRAM-MD5", nextRound.getSaslMechanism());
        // The CRAM-MD5 response is the user name, a space, and then a digest of the challenge
        // keyed by the password.
        assertTrue(nextRound.getSaslCredentials().toString().startsWith("user "));
        // The shared client finished with its single response, so evaluating again returns null,
        // which ends the rounds.
        assertNull(bind.evaluateSaslChallenge(new byte[0]));
        assertFalse(bind.hasNegotiatedSaslQop());
    }
}
