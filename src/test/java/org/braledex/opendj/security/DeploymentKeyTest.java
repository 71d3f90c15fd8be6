/*
 * Checks a deployment key made once from a password: its printable form parses back to equal keys
 * with that password, and a wrong password, a truncated string or text that is not base64 all fail
 * with one message. It also checks that its root CA certificate is a self-signed CA and that both
 * kinds of SSL certificate it issues are signed by that CA. The key is generated once in the
 * @BeforeAll method, after the PBKDF2 cost property is lowered, and every test reads it without
 * changing it.
 */
package org.braledex.opendj.security;

import static com.braledex.opendj.security.SecurityMessages.ERR_INVALID_DEPLOYMENT_KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.Dn;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class DeploymentKeyTest {
    private static final char[] PASSWORD = "password".toCharArray();

    /**
     * Shared by every test and never changed, so the tests can run in any order.
     */
    private static DeploymentKey deploymentKey;

    @BeforeAll
    static void generateDeploymentKey() {
        // A low PBKDF2 cost keeps the tests fast. Generating and parsing both read it.
        System.setProperty("org.braledex.opendj.security.DeploymentKey.cost", "1000");
        deploymentKey = DeploymentKey.generateDeploymentKey(PASSWORD);
    }

    @Test
    void printableFormParsesBackToTheSameKeys() throws Exception {
        // Round trip: the printable string from toString is decoded again with the same password.
        final DeploymentKey parsed = DeploymentKey.valueOf(deploymentKey.toString(), PASSWORD);

        assertEquals(deploymentKey, parsed);
        // Each part is also compared on its own, so a failure shows which part differs rather than
        // only that equals failed.
        assertEquals(deploymentKey.getRootCaCertificate(), parsed.getRootCaCertificate());
        assertEquals(deploymentKey.getMasterKeyPair().getFirst(), parsed.getMasterKeyPair().getFirst());
        assertEquals(deploymentKey.getMasterKeyPair().getSecond(), parsed.getMasterKeyPair().getSecond());
    }

    @Test
    void wrongPasswordAndDamagedKeysAreRejected() {
        final String printable = deploymentKey.toString();
        // The checksum is a single byte, so about one wrong password in 256 gets through. Trying
        // two makes a false pass negligible.
        assertInvalidDeploymentKey(() -> {
            // Both calls share one Executable, and assertThrows passes as soon as either throws.
            // The test then fails only if both wrong passwords get past the checksum, about 1 in
            // 256 × 256 = 65536.
            DeploymentKey.valueOf(printable, "wrong1".toCharArray());
            DeploymentKey.valueOf(printable, "wrong2".toCharArray());
        });
        // The first 20 characters stand for a key that is cut short.
        assertInvalidDeploymentKey(() -> DeploymentKey.valueOf(printable.substring(0, 20), PASSWORD));
        // The asterisk is not in the base64 alphabet, so decoding fails before any password is
        // tried.
        assertInvalidDeploymentKey(() -> DeploymentKey.valueOf("not*base64", PASSWORD));
    }

    private static void assertInvalidDeploymentKey(final Executable decode) {
        final DecodeException e = assertThrows(DecodeException.class, decode);
        // Every failure must carry the same ERR_INVALID_DEPLOYMENT_KEY text, so the message does
        // not tell a wrong password apart from a damaged key.
        assertEquals(ERR_INVALID_DEPLOYMENT_KEY.get().toString(), e.getMessage());
    }

    @Test
    void rootCaCertificateIsSelfSignedCa() throws Exception {
        DeploymentIdTest.assertSelfSignedCa(deploymentKey.getRootCaCertificate());
    }

    @Test
    void sslCertificatesAreSignedByTheRootCa() throws Exception {
        final Dn subjectDn = Dn.valueOf("cn=ds1,o=Example");
        // The second element of the pair from the plain method and from the writable-replica
        // method must both check out against the same root CA certificate.
        DeploymentIdTest.assertSignedByRootCa(deploymentKey.getRootCaCertificate(),
                deploymentKey.generateSslKeyPair(subjectDn, List.of("ds1.example.com")).getSecond(),
                deploymentKey.generateSslKeyPairForWritableReplica(
                        subjectDn, List.of("ds1.example.com"), Instant.now(), Duration.ofDays(1)).getSecond());
    }
}
