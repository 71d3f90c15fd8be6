package org.braledex.opendj.security;

import static com.braledex.opendj.security.SecurityMessages.ERR_INVALID_DEPLOYMENT_KEY;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.cert.X509Certificate;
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
    private static final String SERVER_AUTH = "1.3.6.1.5.5.7.3.1";
    private static final String CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";
    private static final String WRITABLE_REPLICA = "1.3.6.1.4.1.36733.2.1.10.1";

    private static DeploymentKey deploymentKey;

    @BeforeAll
    static void generateDeploymentKey() {
        // A low PBKDF2 cost keeps the tests fast. Generating and parsing both read it.
        System.setProperty("org.braledex.opendj.security.DeploymentKey.cost", "1000");
        deploymentKey = DeploymentKey.generateDeploymentKey(PASSWORD);
    }

    @Test
    void printableFormParsesBackToTheSameKeys() throws Exception {
        final DeploymentKey parsed = DeploymentKey.valueOf(deploymentKey.toString(), PASSWORD);

        assertEquals(deploymentKey, parsed);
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
            DeploymentKey.valueOf(printable, "wrong1".toCharArray());
            DeploymentKey.valueOf(printable, "wrong2".toCharArray());
        });
        assertInvalidDeploymentKey(() -> DeploymentKey.valueOf(printable.substring(0, 20), PASSWORD));
        assertInvalidDeploymentKey(() -> DeploymentKey.valueOf("not*base64", PASSWORD));
    }

    private static void assertInvalidDeploymentKey(final Executable decode) {
        final DecodeException e = assertThrows(DecodeException.class, decode);
        assertEquals(ERR_INVALID_DEPLOYMENT_KEY.get().toString(), e.getMessage());
    }

    @Test
    void rootCaCertificateIsSelfSignedCa() throws Exception {
        final X509Certificate ca = deploymentKey.getRootCaCertificate();

        ca.verify(ca.getPublicKey());
        assertEquals("CN=Deployment key,O=BraleDex.com", ca.getSubjectX500Principal().getName());
        assertEquals(ca.getSubjectX500Principal(), ca.getIssuerX500Principal());
        assertEquals(Integer.MAX_VALUE, ca.getBasicConstraints());
        assertTrue(ca.getKeyUsage()[5] && ca.getKeyUsage()[6], "keyCertSign and cRLSign");
        ca.checkValidity();
    }

    @Test
    void sslCertificatesAreSignedByTheRootCa() throws Exception {
        final X509Certificate ca = deploymentKey.getRootCaCertificate();
        final Dn subjectDn = Dn.valueOf("cn=ds1,o=Example");

        final X509Certificate ssl = deploymentKey.generateSslKeyPair(subjectDn, List.of("ds1.example.com")).getSecond();
        ssl.verify(ca.getPublicKey());
        ssl.checkValidity();
        assertEquals(ca.getSubjectX500Principal(), ssl.getIssuerX500Principal());
        assertEquals("CN=ds1,O=Example", ssl.getSubjectX500Principal().getName());
        assertEquals(List.of(List.of(2, "ds1.example.com")), List.copyOf(ssl.getSubjectAlternativeNames()));
        assertEquals(List.of(SERVER_AUTH, CLIENT_AUTH), ssl.getExtendedKeyUsage());

        final X509Certificate replica = deploymentKey.generateSslKeyPairForWritableReplica(
                subjectDn, List.of("ds1.example.com"), Instant.now(), Duration.ofDays(1)).getSecond();
        replica.verify(ca.getPublicKey());
        assertEquals(List.of(SERVER_AUTH, CLIENT_AUTH, WRITABLE_REPLICA), replica.getExtendedKeyUsage());
    }
}
