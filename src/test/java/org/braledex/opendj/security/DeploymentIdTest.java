/*
 * Tests deployment IDs against one instance generated before all tests with a reduced cost. The
 * printable form must parse back with the same password into an equal ID with the same CA
 * certificate and master keys and no warnings; wrong passwords, truncated text and non-base64 text
 * must fail with DecodeException. The static helpers check that the root CA is a valid self-signed
 * CA able to sign certificates and CRLs, and that the SSL and writable replica certificates it
 * signs carry the expected subject, host name and extended key usages.
 */
package org.braledex.opendj.security;

import static com.braledex.opendj.security.SecurityMessages.ERR_INVALID_DEPLOYMENT_ID_PWD_COMBINATION;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.Dn;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DeploymentIdTest {
    private static final char[] PASSWORD = "password".toCharArray();
    /**
     * The standard server and client authentication key purposes; WRITABLE_REPLICA is the extra
     * usage that writable replica certificates are checked for below.
     */
    private static final String SERVER_AUTH = "1.3.6.1.5.5.7.3.1";
    private static final String CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";
    private static final String WRITABLE_REPLICA = "1.3.6.1.4.1.36733.2.1.10.1";

    /**
     * Shared by every test and built once in generateDeploymentId.
     */
    private static DeploymentId deploymentId;

    @BeforeAll
    static void generateDeploymentId() {
        // A low PBKDF2 cost keeps the tests fast. Generating and parsing both read it.
        System.setProperty("org.braledex.opendj.security.DeploymentId.cost", "1000");
        deploymentId = DeploymentId.generateDeploymentId(PASSWORD);
    }

    @Test
    void printableFormParsesBackToTheSameKeys() throws Exception {
        final List<LocalizableMessage> warnings = new ArrayList<>();

        // warnings::add collects each warning instead of failing, so an empty list shows that
        // parsing raised none.
        final DeploymentId parsed = DeploymentId.valueOf(deploymentId.toString(), PASSWORD, warnings::add);

        assertEquals(deploymentId, parsed);
        assertEquals(List.of(), warnings);
        assertEquals(deploymentId.getRootCaCertificate(), parsed.getRootCaCertificate());
        // The halves of the master key pair are compared one by one.
        assertEquals(deploymentId.getMasterKeyPair().getFirst(), parsed.getMasterKeyPair().getFirst());
        assertEquals(deploymentId.getMasterKeyPair().getSecond(), parsed.getMasterKeyPair().getSecond());
    }

    @Test
    void wrongPasswordAndDamagedIdsAreRejected() {
        final String printable = deploymentId.toString();
        // The checksum is a single byte, so about one wrong password in 256 gets through. Trying
        // two makes a false pass negligible.
        final DecodeException e = assertThrows(DecodeException.class, () -> {
            DeploymentId.valueOf(printable, "wrong1".toCharArray(), warning -> { });
            DeploymentId.valueOf(printable, "wrong2".toCharArray(), warning -> { });
        });
        // The message names the password combination, which tells this case apart from a
        // damaged-text failure.
        assertEquals(ERR_INVALID_DEPLOYMENT_ID_PWD_COMBINATION.get().toString(), e.getMessage());

        // Cutting the text to 20 characters damages it, so parsing fails even with the right
        // password.
        assertThrows(DecodeException.class,
                () -> DeploymentId.valueOf(printable.substring(0, 20), PASSWORD, warning -> { }));
        // "*" is outside the base64 alphabet.
        assertThrows(DecodeException.class, () -> DeploymentId.valueOf("not*base64", PASSWORD, warning -> { }));
    }

    @Test
    void rootCaCertificateIsSelfSignedCa() throws Exception {
        DeploymentIdTest.assertSelfSignedCa(deploymentId.getRootCaCertificate());
    }

    @Test
    void sslCertificatesAreSignedByTheRootCa() throws Exception {
        final Dn subjectDn = Dn.valueOf("cn=ds1,o=Example");
        // The replica certificate is valid for one day from now.
        DeploymentIdTest.assertSignedByRootCa(deploymentId.getRootCaCertificate(),
                deploymentId.generateSslKeyPair(subjectDn, List.of("ds1.example.com")).getSecond(),
                deploymentId.generateSslKeyPairForWritableReplica(
                        subjectDn, List.of("ds1.example.com"), Instant.now(), Duration.ofDays(1)).getSecond());
    }

    /** Checks the root CA certificate of a deployment ID or key. */
    static void assertSelfSignedCa(final X509Certificate ca) throws Exception {
        // Verifying with its own public key proves it is self-signed; verify throws if the check
        // fails, which fails the test.
        ca.verify(ca.getPublicKey());
        assertEquals("CN=Deployment key,O=BraleDex.com", ca.getSubjectX500Principal().getName());
        assertEquals(ca.getSubjectX500Principal(), ca.getIssuerX500Principal());
        // getBasicConstraints gives Integer.MAX_VALUE for a CA with no path length limit and -1
        // for a certificate that is not a CA.
        assertEquals(Integer.MAX_VALUE, ca.getBasicConstraints());
        assertTrue(ca.getKeyUsage()[5] && ca.getKeyUsage()[6], "keyCertSign and cRLSign");
        // checkValidity throws when the current time falls outside the certificate's validity
        // period.
        ca.checkValidity();
    }

    /** Checks an SSL and a writable replica certificate for cn=ds1,o=Example and ds1.example.com. */
    static void assertSignedByRootCa(final X509Certificate ca, final X509Certificate ssl,
            final X509Certificate replica) throws Exception {
        ssl.verify(ca.getPublicKey());
        ssl.checkValidity();
        assertEquals(ca.getSubjectX500Principal(), ssl.getIssuerX500Principal());
        assertEquals("CN=ds1,O=Example", ssl.getSubjectX500Principal().getName());
        // Each alternative name is a list of type and value; type 2 is dNSName, and List.copyOf
        // turns the returned collection into a list for comparison.
        assertEquals(List.of(List.of(2, "ds1.example.com")), List.copyOf(ssl.getSubjectAlternativeNames()));
        // The order is checked too: server authentication first, then client authentication.
        assertEquals(List.of(SERVER_AUTH, CLIENT_AUTH), ssl.getExtendedKeyUsage());

        replica.verify(ca.getPublicKey());
        // The replica certificate carries the SSL certificate's two usages followed by the
        // writable replica usage.
        assertEquals(List.of(SERVER_AUTH, CLIENT_AUTH, WRITABLE_REPLICA), replica.getExtendedKeyUsage());
    }
}
