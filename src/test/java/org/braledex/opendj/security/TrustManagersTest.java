/*
 * Checks the trust managers built by TrustManagers against two real certificates. The @BeforeAll
 * method runs the JDK's keytool to write two PKCS12 key stores in a temporary directory, each
 * holding one generated EC key pair under the alias "key". Only the first store's file is kept as
 * the trusted source. trustAll must accept even the untrusted certificate, and distrustAll must
 * reject even the trusted one. Managers built from the key store file or from an in-memory key
 * store accept only the trusted certificate. trustAny accepts when any listed manager accepts,
 * throws the first manager's exception when all of them fail, and rejects everything when the list
 * is empty.
 */
package org.braledex.opendj.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TrustManagersTest {
    private static final char[] PASSWORD = "password".toCharArray();

    @TempDir
    static Path dir;
    /**
     * Path of the store whose certificate the key-store-based managers must accept; the untrusted
     * store's path is not kept.
     */
    private static String trustedKeyStore;
    private static X509Certificate trusted;
    private static X509Certificate untrusted;

    @BeforeAll
    static void createKeyStores() throws Exception {
        trustedKeyStore = dir.resolve("trusted.p12").toString();
        trusted = generateCertificate(trustedKeyStore, "cn=trusted");
        untrusted = generateCertificate(dir.resolve("untrusted.p12").toString(), "cn=untrusted");
    }

    private static X509Certificate generateCertificate(final String file, final String dn) throws Exception {
        // Taken from java.home, so the keytool run is the one from the JDK running the tests and
        // not whatever is on the PATH.
        final String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        // The -storepass value must match PASSWORD, which is used to reopen the file below.
        // inheritIO sends keytool's output to the test log.
        final Process process = new ProcessBuilder(keytool, "-genkeypair", "-keystore", file, "-storetype", "PKCS12",
                "-storepass", "password", "-alias", "key", "-keyalg", "EC", "-dname", dn).inheritIO().start();
        // A nonzero exit means keytool failed, and the file read below would not exist or would be
        // unusable.
        assertEquals(0, process.waitFor());
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keyStore.load(in, PASSWORD);
        }
        // The alias must match the -alias passed to keytool. The certificate keytool stores with
        // the generated pair is self-signed.
        return (X509Certificate) keyStore.getCertificate("key");
    }

    @Test
    void trustAllAndDistrustAll() throws Exception {
        TrustManagers.trustAll().checkServerTrusted(new X509Certificate[] { untrusted }, "EC");
        assertThrows(CertificateException.class,
                () -> TrustManagers.distrustAll().checkServerTrusted(new X509Certificate[] { trusted }, "EC"));
    }

    @Test
    void checksUsingKeyStores() throws Exception {
        final X509TrustManager fromFile = TrustManagers.checkUsingKeyStoreFile(trustedKeyStore, PASSWORD, "PKCS12");
        fromFile.checkServerTrusted(new X509Certificate[] { trusted }, "EC");
        assertThrows(CertificateException.class,
                () -> fromFile.checkServerTrusted(new X509Certificate[] { untrusted }, "EC"));

        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // A KeyStore must be loaded before entries can be added; loading from null creates an
        // empty one.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", trusted);
        // Exercises the client-side check, while every other case here uses checkServerTrusted.
        TrustManagers.checkUsingKeyStore(keyStore).checkClientTrusted(new X509Certificate[] { trusted }, "EC");
    }

    @Test
    void trustAnyNeedsOneTrustManagerToTrust() throws Exception {
        // A null store type is passed here, and the manager must still load the PKCS12 file, since
        // the next check depends on it.
        final X509TrustManager keyStoreTrust = TrustManagers.checkUsingKeyStoreFile(trustedKeyStore, PASSWORD, null);
        // distrustAll rejects first and the key-store manager then accepts, so trustAny must not
        // fail because of the earlier rejection.
        TrustManagers.trustAny(List.of(TrustManagers.distrustAll(), keyStoreTrust))
                .checkServerTrusted(new X509Certificate[] { trusted }, "EC");

        final CertificateException first = new CertificateException("first");
        // Always throws the same instance, so the test can tell which manager's exception came
        // out.
        final X509TrustManager failsFirst = new X509TrustManager() {
            @Override
            public void checkClientTrusted(final X509Certificate[] chain, final String authType)
                    throws CertificateException {
                throw first;
            }

            @Override
            public void checkServerTrusted(final X509Certificate[] chain, final String authType)
                    throws CertificateException {
                throw first;
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        // Both managers reject the untrusted certificate, and the one thrown must be this exact
        // instance from the first manager, not a new exception and not the second manager's.
        assertSame(first, assertThrows(CertificateException.class,
                () -> TrustManagers.trustAny(List.of(failsFirst, keyStoreTrust))
                        .checkServerTrusted(new X509Certificate[] { untrusted }, "EC")));
        // With no managers, nothing can accept, so even the trusted certificate is rejected.
        assertThrows(CertificateException.class, () -> TrustManagers.trustAny(List.of())
                .checkServerTrusted(new X509Certificate[] { trusted }, "EC"));
    }
}
