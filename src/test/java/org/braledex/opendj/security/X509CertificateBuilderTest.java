/*
 * Checks X509CertificateBuilder in two ways. A certificate built with every setter is parsed by
 * the JDK, and each field and extension must come back as set, with the signature verifying
 * against the issuer's key. A builder that has only its validity set must refuse to build and name
 * every setter still missing. Adding a DNS name whose wildcard is not the leftmost label must be
 * refused.
 */
package org.braledex.opendj.security;

import static org.braledex.opendj.security.X509CertificateBuilder.ExtendedKeyUsage.CLIENT_AUTH;
import static org.braledex.opendj.security.X509CertificateBuilder.ExtendedKeyUsage.SERVER_AUTH;
import static org.braledex.opendj.security.X509CertificateBuilder.KeyUsage.DIGITAL_SIGNATURE;
import static org.braledex.opendj.security.X509CertificateBuilder.KeyUsage.KEY_ENCIPHERMENT;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.time.Instant;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.opendj.ldap.Dn;
import org.junit.jupiter.api.Test;

class X509CertificateBuilderTest {
    private static final String SHA256_WITH_ECDSA_OID = "1.2.840.10045.4.3.2";

    /**
     * Makes a fresh P-256 EC key pair on each call, so the issuer and subject keys differ.
     */
    private static KeyPair newEcKeyPair() throws Exception {
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    @Test
    void buildsSignedCertificateCarryingTheFieldsSet() throws Exception {
        // Separate issuer and subject keys mean the verify call below proves the issuer's key
        // signed the certificate, not the key the certificate carries.
        final KeyPair issuer = newEcKeyPair();
        final KeyPair subject = newEcKeyPair();
        // The serial's top bit is set, so its encoding needs a leading zero byte. notAfter lies
        // past 2050, so it is written as GeneralizedTime while notBefore is written as UTCTime.
        final BigInteger serial = new BigInteger("80000001", 16);
        final Instant notBefore = Instant.parse("2020-01-02T03:04:05Z");
        final Instant notAfter = Instant.parse("2060-06-07T08:09:10Z");

        final X509Certificate certificate = new X509CertificateBuilder()
                .signature(Signature.getInstance("SHA256withECDSA"), SHA256_WITH_ECDSA_OID, issuer.getPrivate())
                .validity(notBefore, notAfter)
                .publicKey(subject.getPublic())
                .issuerDn(Dn.valueOf("cn=Issuer,o=Example"))
                .subjectDn(Dn.valueOf("uid=jdoe,ou=People,dc=example,dc=com"))
                .serialNumber(serial)
                .subjectAlternativeName(false, List.of("host.example.com", "*.example.org"))
                .keyUsage(true, EnumSet.of(DIGITAL_SIGNATURE, KEY_ENCIPHERMENT))
                .extendedKeyUsage(false, EnumSet.of(CLIENT_AUTH, SERVER_AUTH))
                .build();

        certificate.verify(issuer.getPublic());
        // getVersion returns 3 for a v3 certificate, which the extensions set here need.
        assertEquals(3, certificate.getVersion());
        assertEquals(serial, certificate.getSerialNumber());
        // X500Principal.getName gives the RFC 2253 form, so the attribute names come back in upper
        // case while the values keep their case.
        assertEquals("CN=Issuer,O=Example", certificate.getIssuerX500Principal().getName());
        assertEquals("UID=jdoe,OU=People,DC=example,DC=com", certificate.getSubjectX500Principal().getName());
        assertEquals(subject.getPublic(), certificate.getPublicKey());
        // Both instants are whole seconds, which is the precision the certificate times keep, so
        // exact equality holds.
        assertEquals(notBefore, certificate.getNotBefore().toInstant());
        assertEquals(notAfter, certificate.getNotAfter().toInstant());
        // Each entry from getSubjectAlternativeNames is a list of type and value, and type 2 is a
        // DNS name. List.copyOf turns the returned Collection into a List so it can be compared,
        // and the names must keep the order they were given in.
        assertEquals(List.of(List.of(2, "host.example.com"), List.of(2, "*.example.org")),
                List.copyOf(certificate.getSubjectAlternativeNames()));
        // getKeyUsage has one flag per KeyUsage bit, so digitalSignature sets index 0 and
        // keyEncipherment sets index 2.
        assertArrayEquals(new boolean[] { true, false, true, false, false, false, false, false, false },
                certificate.getKeyUsage());
        assertEquals(List.of("1.3.6.1.5.5.7.3.1", "1.3.6.1.5.5.7.3.2"), certificate.getExtendedKeyUsage());
        // Only the key usage extension was marked critical. The subject alternative name and
        // extended key usage extensions must therefore appear only in the non-critical set.
        assertEquals(Set.of("2.5.29.15"), certificate.getCriticalExtensionOIDs());
        assertEquals(Set.of("2.5.29.17", "2.5.29.37"), certificate.getNonCriticalExtensionOIDs());
    }

    @Test
    void refusesMissingCallsAndInvalidDnsNames() {
        final Instant now = Instant.now();
        // validity is the only setter called, so it is the only one missing from the error message
        // below.
        final X509CertificateBuilder builder = new X509CertificateBuilder().validity(now, now);

        final IllegalArgumentException e = assertThrows(IllegalArgumentException.class, builder::build);
        // endsWith allows any text before the list. The list names the setters that were not
        // called, in this order, so a change to that order or to the set of required setters
        // breaks the check.
        assertTrue(e.getMessage().endsWith("[signature, publicKey, issuerDn, subjectDn, serialNumber]"),
                e.getMessage());
        // ok.example.com is a plain name, so the wildcard in a later label is what must be
        // rejected. The leftmost wildcard *.example.org was accepted in the test above.
        assertThrows(LocalizedIllegalArgumentException.class,
                () -> builder.subjectAlternativeName(false, List.of("ok.example.com", "a.*.example.com")));
    }
}
