package org.braledex.opendj.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

/**
 * Methods for loading the key stores behind key and trust managers.
 */
public final class KeyManagers {

  /** Prevent instantiation. */
  private KeyManagers() {
  }

  /**
   * Loads a key store from a file.
   *
   * @param file
   *            The path of the key store file.
   * @param password
   *            The PIN of the key store, which may be {@code null}.
   * @param type
   *            The type of the key store, or {@code null} to use the Java default.
   * @return The loaded key store.
   * @throws IOException
   *             If the key store file cannot be read.
   * @throws GeneralSecurityException
   *             If the key store cannot be loaded.
   */
  public static KeyStore loadKeyStore(final String file, final char[] password, final String type)
      throws GeneralSecurityException, IOException {
    final KeyStore keyStore = KeyStore.getInstance(type != null ? type : KeyStore.getDefaultType());
    try (InputStream in = new FileInputStream(file)) {
      keyStore.load(in, password);
    }
    return keyStore;
  }
}
