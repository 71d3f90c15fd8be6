package org.braledex.opendj.security;

import com.braledex.opendj.ldap.CoreMessages;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

import org.braledex.util.Consumer;
import org.braledex.util.Reject;

/**
 * Trust manager for X.509 certificates.
 */
public final class TrustManagers {

  private TrustManagers() {
    // Nothing to do.
  }

  /**
   * Loads a key store from a file and initializes a trust manager checking certificates using
   * this key store.
   *
   * @param file
   *            The path of the key store file containing the trusted CA or certificate entries.
   * @param password
   *            The PIN of the key store.
   * @param type
   *            The type of the key store, or {@code null} to use the Java default.
   * @return A trust manager checking certificates using the key store.
   * @throws IOException
   *             If the key store file cannot be accessed.
   * @throws GeneralSecurityException
   *             If the key store cannot be loaded or if the key store does not contain any
   *             X.509 certificate.
   */
  public static X509TrustManager checkUsingKeyStoreFile(String file, char[] password,
      String type) throws GeneralSecurityException, IOException {
    Reject.ifNull(file);
    return checkUsingKeyStore(KeyManagers.loadKeyStore(file, password, type));
  }

  /**
   * Initializes a trust manager checking certificates using a provided key store.
   *
   * @param optionalKeyStore
   *            The optional key store or a {@code null} value to use the default trust manager.
   * @return A trust manager checking certificates using the key store.
   * @throws NoSuchAlgorithmException
   *             If none of the installed security providers supports a trust manager algorithm, or
   *             if the key store does not contain any X.509 certificate.
   * @throws KeyStoreException
   *             If the optional key store cannot be accessed.
   */
  public static X509TrustManager checkUsingKeyStore(KeyStore optionalKeyStore)
      throws NoSuchAlgorithmException, KeyStoreException {
    final TrustManagerFactory factory =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    factory.init(optionalKeyStore);

    for (final TrustManager trustManager : factory.getTrustManagers()) {
      if (trustManager instanceof X509TrustManager) {
        return (X509TrustManager) trustManager;
      }
    }
    throw new NoSuchAlgorithmException();
  }

  /**
   * Returns a trust manager which trusts no certificate chain at all.
   * <p>
   * This kind of trust manager should normally be used for testing only.
   *
   * @return A trust manager rejecting all certificates.
   */
  public static X509TrustManager distrustAll() {
    return DistrustAll.INSTANCE;
  }

  /**
   * Returns a trust manager which trusts any certificate chain without any check at all.
   * <p>
   * This kind of trust manager should normally be used for testing only.
   *
   * @return A trust manager including all certificates.
   */
  public static X509ExtendedTrustManager trustAll() {
    return TrustAll.INSTANCE;
  }

  /**
   * Returns a trust manager which trusts any certificate chain used by at least one of the given
   * trust managers. Checking the validity of the certificate chains is only done by the underlying
   * trust managers. This trust manager does not add any check.
   *
   * @param trustManagers
   *            The non-empty list of trust managers.
   * @return A composite trust manager.
   */
  public static X509ExtendedTrustManager trustAny(final List<TrustManager> trustManagers) {
    return new CompositeX509TrustManager(trustManagers);
  }

  private static final class TrustAll extends X509ExtendedTrustManager {

    private static final TrustAll INSTANCE = new TrustAll();

    private TrustAll() {
      // Nothing to do.
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType) {
      // Always trust
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType,
        final Socket socket) {
      // Always trust
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType,
        final SSLEngine engine) {
      // Always trust
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType) {
      // Always trust
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType,
        final Socket socket) {
      // Always trust
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType,
        final SSLEngine engine) {
      // Always trust
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }

  private static final class DistrustAll implements X509TrustManager {

    private static final DistrustAll INSTANCE = new DistrustAll();

    private DistrustAll() {
      // Nothing to do.
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType)
        throws CertificateException {
      throw new CertificateException();
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType)
        throws CertificateException {
      throw new CertificateException();
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }

  /** Trust manager including the certificate chains trusted by at least one trust manager. */
  private static final class CompositeX509TrustManager extends X509ExtendedTrustManager {

    private final List<TrustManager> trustManagers;

    private CompositeX509TrustManager(final List<TrustManager> trustManagers) {
      this.trustManagers = trustManagers;
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] x509Certificates, final String authType)
        throws CertificateException {
      checkTrusted(trustManager -> trustManager.checkClientTrusted(x509Certificates, authType),
          X509TrustManager.class);
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] x509Certificates, final String authType)
        throws CertificateException {
      checkTrusted(trustManager -> trustManager.checkServerTrusted(x509Certificates, authType),
          X509TrustManager.class);
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] x509Certificates, final String authType,
        final Socket socket) throws CertificateException {
      checkTrusted(
          trustManager -> trustManager.checkClientTrusted(x509Certificates, authType, socket),
          X509ExtendedTrustManager.class);
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] x509Certificates, final String authType,
        final Socket socket) throws CertificateException {
      checkTrusted(
          trustManager -> trustManager.checkServerTrusted(x509Certificates, authType, socket),
          X509ExtendedTrustManager.class);
    }

    @Override
    public void checkClientTrusted(final X509Certificate[] x509Certificates, final String authType,
        final SSLEngine sslEngine) throws CertificateException {
      checkTrusted(
          trustManager -> trustManager.checkClientTrusted(x509Certificates, authType, sslEngine),
          X509ExtendedTrustManager.class);
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] x509Certificates, final String authType,
        final SSLEngine sslEngine) throws CertificateException {
      checkTrusted(
          trustManager -> trustManager.checkServerTrusted(x509Certificates, authType, sslEngine),
          X509ExtendedTrustManager.class);
    }

    private <T extends X509TrustManager> void checkTrusted(
        final Consumer<T, CertificateException> checkFun, final Class<T> clazz)
        throws CertificateException {
      if (trustManagers.isEmpty()) {
        throw new CertificateException(CoreMessages.ERR_NOT_TRUSTED_NO_TRUST_MANAGERS.toString());
      }
      CertificateException toThrow = null;
      for (final TrustManager trustManager : trustManagers) {
        try {
          if (!clazz.isAssignableFrom(trustManager.getClass())) {
            continue;
          }
          checkFun.accept(clazz.cast(trustManager));
          return;
        } catch (final CertificateException e) {
          if (toThrow == null) {
            toThrow = e;
          }
        }
      }
      if (toThrow != null) {
        throw toThrow;
      } else {
        throw new CertificateException(
            CoreMessages.ERR_NOT_TRUSTED_BY_ANY_TRUST_MANAGERS.toString());
      }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      /*
       * Identity set to avoid duplicates, because the same X509Certificate object may be in two
       * different trust managers.
       */
      final Set<X509Certificate> certificates =
          Collections.newSetFromMap(new IdentityHashMap<X509Certificate,Boolean>());
      for (final TrustManager tm : trustManagers) {
        if (tm instanceof X509TrustManager) {
          certificates.addAll(Arrays.asList(((X509TrustManager) tm).getAcceptedIssuers()));
        }
      }
      return certificates.toArray(new X509Certificate[0]);
    }
  }
}
