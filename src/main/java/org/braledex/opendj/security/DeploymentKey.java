package org.braledex.opendj.security;

import com.braledex.opendj.security.SecurityMessages;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.opendj.ldap.ByteSequenceReader;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.ByteStringBuilder;
import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.Dn;
import org.braledex.util.Pair;
import org.braledex.util.Reject;
import org.braledex.util.annotations.VisibleForTesting;

/**
 * This class represents a deployment key.
 *
 * A deployment key is a password-protected blob of text from which a CA key pair, its root
 * certificate and an RSA master key pair are deterministically derived.
 *
 * Its binary representation is:
 *
 * - version: 1 byte.
 * - nonce: 16 bytes, used as the salt for key stretching of the password.
 * - seed checksum: the first byte of the SHA-256 checksum of the derived seed, used to verify
 *   the password the user supplies.
 * - notBefore: 4 bytes, seconds since 1st April 2019.
 * - validity: 2 bytes, in days.
 * - keyPairGenerator provider: a 1-byte length followed by the US ASCII encoded provider name.
 * - serial number: the remaining bytes, in network byte order.
 *
 * The binary form is Base64 encoded, with '/' replaced by "_0", '+' replaced by "_1" and the
 * padding removed.
 */
public final class DeploymentKey {

    /**
     * Default validity duration in days for the CA certificate of newly-generated deployment keys.
     */
    public static final Duration DEFAULT_CA_CERT_VALIDITY = Duration.of(10 * 365, ChronoUnit.DAYS);

    /**
     * Default validity duration in days for SSL certificates generated using a deployment key.
     */
    public static final Duration DEFAULT_SSL_CERT_VALIDITY = Duration.of(365, ChronoUnit.DAYS);

    /**
     * Default alias under which to save the Deployment Key CA certificate in a store.
     */
    public static final String DEFAULT_CA_ALIAS = "ca-cert";

    /**
     * Default alias under which to save the generated SSL key pair in a store.
     */
    public static final String DEFAULT_SSL_KEY_PAIR_ALIAS = "ssl-key-pair";

    /**
     * Default alias under which to save the Deployment Key's master RSA key pair in a store.
     */
    public static final String DEFAULT_MASTER_KEY_PAIR_ALIAS = "master-key";

    private static final byte VERSION = 0;
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();
    public static final Duration MIN_DEPLOYMENT_KEY_VALIDITY = Duration.of(1, ChronoUnit.DAYS);
    /**
     * Short.MAX_VALUE days keeps the (short) cast of toDays() lossless for the 2-byte validity
     * field.
     */
    public static final Duration MAX_DEPLOYMENT_KEY_VALIDITY = Duration.of(Short.MAX_VALUE, ChronoUnit.DAYS);


    private static final int NONCE_LENGTH_BYTES = 16;
    /**
     * PBKDF2 produces 256-bit-long derived keys.
     */
    private static final int BYTE_GENERATOR_SEED_LENGTH_BITS = 256;
    /**
     * Length of SHA-256 checksum of the seed that is encoded into the deployment key.
     */
    private static final int CHECKSUM_LENGTH_BYTES = 1;
    /**
     * PBKDF2 iteration count.
     *
     * Set high to make offline brute-force attacks expensive.
     */
    private static final int PBKDF2_ITERATION_COUNT = 3_500_000;
    /**
     * System property for setting {@link #PBKDF2_ITERATION_COUNT}.
     */
    private static final String PBKDF2_ITERATION_COUNT_PROPERTY =
            "org.braledex.opendj.security.DeploymentKey.cost";
    private static final String PBKDF2_WITH_HMAC_SHA256 = "PBKDF2WithHmacSHA256";
    private static final String AES_CTR_NO_PADDING = "AES/CTR/NoPadding";
    /**
     * Elliptic Curve key algorithm.
     */
    @VisibleForTesting
    private static final String EC = "EC";
    private static final String EC_PARAMS = "secp256r1";
    /**
     * Name of the certification authority that signs SSL certificates
     * generated from this deployment key.
     * <p>
     * Unmodifiable.
     */
    @VisibleForTesting
    static final Dn CA_CERT_ISSUER_DN =
            Dn.valueOf("cn=Deployment key,o=BraleDex.com");

    /**
     * Name of the master key certificate.
     */
    private static final Dn MASTER_KEY_DN = Dn.valueOf("cn=Master key,o=BraleDex.com");

    private static final int SERIAL_NUMBER_BITS_OF_ENTROPY = 80;
    private static final String SHA256_WITH_ECDSA = "SHA256withECDSA";
    private static final String SHA256_WITH_ECDSA_OID = "1.2.840.10045.4.3.2";

    /**
     * Minimum value of the {@code notBefore} field the deployment key can handle due to the
     * limited 32-bit range it is allocated in the deployment key.
     */
    private static final Instant EARLIEST_NOT_BEFORE = Instant.ofEpochSecond(1554076800L);
    /**
     * notBefore is stored as a signed 32-bit offset in seconds from EARLIEST_NOT_BEFORE. A
     * negative stored offset decodes to an instant before the earliest bound, and the constructor
     * rejects it.
     */
    private static final Instant LATEST_NOT_BEFORE =
            EARLIEST_NOT_BEFORE.plusSeconds(Integer.MAX_VALUE);

    public static DeploymentKey generateDeploymentKey(char[] password) {
        // The default CA validity is 3650 days starting now.
        return generateDeploymentKey(password, Instant.now(), DEFAULT_CA_CERT_VALIDITY);
    }

    /**
     * Generate a deployment key with the given password and validity range.
     *
     * <p>The validity needs to start later than 1st April 2019 to comply with the 32-bit range
     * allocated for the validity in the deployment key.</p>
     *
     * <p>The validity start date is truncated to seconds.</p>
     *
     * <p>The validity must be between {@link #MIN_DEPLOYMENT_KEY_VALIDITY} and
     * {@link #MAX_DEPLOYMENT_KEY_VALIDITY}.</p>
     *
     * @param password The user's password
     * @param notBefore Start date of the enrollment
     * @param validity The number of days the certificate is valid for
     *
     * @return The deployment key
     */
    public static DeploymentKey generateDeploymentKey(
            char[] password, final Instant notBefore, final Duration validity) {

        // Both bounds are inclusive, so 1 and 32767 days are accepted. toDays truncates, so 36
        // hours becomes 1 day.
        if (validity.compareTo(MIN_DEPLOYMENT_KEY_VALIDITY) < 0
                || MAX_DEPLOYMENT_KEY_VALIDITY.compareTo(validity) < 0) {
            throw new IllegalArgumentException(String.format(
                    "validity must be a duration between %s and %s",
                    MIN_DEPLOYMENT_KEY_VALIDITY, MAX_DEPLOYMENT_KEY_VALIDITY));
        }

        try {
            final byte[] nonce = new byte[NONCE_LENGTH_BYTES];
            SECURE_RANDOM.nextBytes(nonce);
            // notBefore is truncated because the key stores whole seconds. Without this,
            // re-decoding would produce a different notBefore and therefore a different root
            // certificate.
            return new DeploymentKey(nonce, password, notBefore.truncatedTo(ChronoUnit.SECONDS),
                    (short) validity.toDays(),
                    KeyPairGenerator.getInstance(EC), generateSerialNumber());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static BigInteger generateSerialNumber() {
        // The result lies in [0, 2^80), so toByteArray produces at most 11 bytes including a sign
        // byte.
        return new BigInteger(SERIAL_NUMBER_BITS_OF_ENTROPY, SECURE_RANDOM);
    }

    /**
     * Create a deployment key from its printable form.
     *
     * @param deploymentKey A deployment key in its printable form
     * @param password The deployment key password
     * @return the extracted deployment key
     */
    public static DeploymentKey valueOf(final String deploymentKey,
            final char[] password) throws DecodeException, NoSuchProviderException {

        // The standard Base64 alphabet has no '_', so "_0" and "_1" are unambiguous escapes. As a
        // worked example of the padding loop, 22 characters gain "==" to reach 24.
        try {

            // Add back the '/' and '+' characters that were replaced in the printable form.
            final StringBuilder deploymentKeyBase64 =
                    new StringBuilder(deploymentKey
                            .replace("_0", "/")
                            .replace("_1", "+"));

            // Then fix the padding that was deleted at the tail of the key
            while (deploymentKeyBase64.length() % 4 != 0) {
                deploymentKeyBase64.append("=");
            }

            // Fields are read in exactly the order that toString writes them, so any change to the
            // layout must be made in both places.
            final ByteSequenceReader reader =
                    ByteString.valueOfBase64(deploymentKeyBase64.toString()).asReader();
            // Skip the version byte
            reader.readByte();
            final byte[] nonce = reader.readByteString(NONCE_LENGTH_BYTES).toByteArray();
            final byte[] seedChecksum = reader.readByteString(CHECKSUM_LENGTH_BYTES).toByteArray();
            final Instant notBefore = EARLIEST_NOT_BEFORE.plusSeconds(reader.readInt());
            final short validity = reader.readShort();
            final byte keyPairProviderNameLength = reader.readByte();
            final String keyPairProviderName = reader.readByteString(keyPairProviderNameLength).toAsciiString();
            // BigInteger(byte[]) reads the two's-complement bytes that toByteArray wrote,
            // including any leading sign byte.
            final BigInteger serialNumber = new BigInteger(reader.readByteString(reader.remaining()).toByteArray());

            // The recorded provider name makes decoding use the same EC implementation that
            // generated the key, because each implementation consumes the random stream in its own
            // way. The checksum is a single byte, so verify detects a wrong password with
            // probability 255/256.
            return new DeploymentKey(nonce, password, notBefore, validity,
                    KeyPairGenerator.getInstance(EC, keyPairProviderName), serialNumber).verify(seedChecksum);
        } catch (final IndexOutOfBoundsException | DateTimeException | IllegalArgumentException e) {
            // The deployment key is malformed
            throw DecodeException.fatalError(SecurityMessages.ERR_INVALID_DEPLOYMENT_KEY.get());
        }  catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Every construction, including valueOf, runs the full PBKDF2 stretch and generates a 3072-bit
     * RSA key, so it is slow.
     */
    private DeploymentKey(final byte[] nonce, final char[] password, final Instant notBefore,
            final short validity, final KeyPairGenerator keyPairGenerator,
            final BigInteger serialNumber) {

        Reject.ifTrue(nonce.length != NONCE_LENGTH_BYTES, "nonce length is invalid");
        Reject.ifTrue(password.length == 0, "password must not be empty");
        Reject.ifTrue(notBefore.isBefore(EARLIEST_NOT_BEFORE), "notBefore is too early");
        Reject.ifTrue(notBefore.isAfter(LATEST_NOT_BEFORE), "notBefore is too late");
        Reject.ifTrue(validity < 1, "validityDays must be at least one");
        Reject.ifTrue(serialNumber.signum() < 1, "serialNumber must be positive");

        this.keyPairGenerator = keyPairGenerator;

        // The same base seed is used for generation of the CA key pair and the master key
        // so that the same keys are derived from the same deployment key and password.
        this.nonce = nonce;
        final byte[] seed = deriveSeed(password, nonce);
        this.seedChecksum = checksum(seed);
        this.notBefore = notBefore;
        this.validityDays = validity;
        this.serialNumber = serialNumber;

        // The CA key pair, the root certificate signature and the master key pair all draw from
        // this one deterministic stream, in this order. Reordering these calls, or adding a draw
        // before them, derives different keys and certificates from every existing deployment key
        // and password.
        final KeyEntropyProvider random = new KeyEntropyProvider(seed);
        this.caKeyPair = generateCaKeyPair(random);
        this.rootCaCertificate = encodeRootCaCertificate(random);

        // The master key is a 3072-bit RSA key generated from the same seed as
        // the CA certificate.
        final KeyPair masterKeyPair = getMasterKeyPair(random);
        final X509Certificate masterPublicKey = encodeMasterPublicKey(masterKeyPair);
        this.masterKeyPair = Pair.of(masterKeyPair.getPrivate(), masterPublicKey);
    }

    private DeploymentKey verify(final byte[] seedChecksum) throws DecodeException {
        // Constant time comparison
        if (!MessageDigest.isEqual(this.seedChecksum, seedChecksum)) {
            throw DecodeException.fatalError(SecurityMessages.ERR_INVALID_DEPLOYMENT_KEY.get());
        }
        return this;
    }

    private static byte[] deriveSeed(final char[] password, final byte[] salt) {
        try {
            // The iteration count is not stored in the key. Generating and decoding must use the
            // same value, or the seed differs and the keys change or verify fails.
            final int iterations = Integer.getInteger(PBKDF2_ITERATION_COUNT_PROPERTY, PBKDF2_ITERATION_COUNT);
            final PBEKeySpec keySpec =
                    new PBEKeySpec(password, salt, iterations, BYTE_GENERATOR_SEED_LENGTH_BITS);
            // The 256-bit output is used directly as the AES-256 key of KeyEntropyProvider.
            return SecretKeyFactory.getInstance(PBKDF2_WITH_HMAC_SHA256).generateSecret(keySpec).getEncoded();
        } catch (final NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] checksum(final byte[] bytes) {
        try {
            final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            // Only the leading CHECKSUM_LENGTH_BYTES of the digest are kept and encoded into the
            // key.
            return Arrays.copyOf(sha256.digest(bytes), CHECKSUM_LENGTH_BYTES);
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A deterministic PRNG that uses an encrypted counter to generate random bytes.
     */
    private static final class KeyEntropyProvider extends SecureRandom {
        private final Cipher cipher;

        private KeyEntropyProvider(final byte[] seed) {
            try {
                cipher = Cipher.getInstance(AES_CTR_NO_PADDING);
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(seed, "AES"),
                        new IvParameterSpec(new byte[16]));
            } catch (NoSuchAlgorithmException | InvalidKeyException
                    | InvalidAlgorithmParameterException | NoSuchPaddingException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void nextBytes(final byte[] bytes) {
            try {
                // Encrypting zeros yields the raw keystream. CTR without padding returns exactly
                // bytes.length bytes into the caller's array.
                cipher.update(new byte[bytes.length], 0, bytes.length, bytes);
            } catch (ShortBufferException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private final KeyPairGenerator keyPairGenerator;
    private final byte[] nonce;
    private final byte[] seedChecksum;
    private final Instant notBefore;

    /**
     * The number of days the deployment key is valid for.
     */
    private final short validityDays;

    /**
     * Serial number of the Certification Authority certificate.
     */
    private final BigInteger serialNumber;


    private final KeyPair caKeyPair;
    private final X509Certificate rootCaCertificate;
    private Pair<PrivateKey, X509Certificate> masterKeyPair;
    private String printableDeploymentKey;

    @Override
    public String toString() {
        // Every field that goes into the encoding is final, so the cached string never goes stale.
        // Threads that race here compute the same value.
        if (printableDeploymentKey == null) {
            final byte[] keyPairProviderName =
                    keyPairGenerator.getProvider().getName().getBytes(StandardCharsets.US_ASCII);
            printableDeploymentKey = new ByteStringBuilder()
                    .appendByte(VERSION)
                    .appendBytes(nonce)
                    .appendBytes(seedChecksum)
                    .appendInt((int) Duration.between(EARLIEST_NOT_BEFORE, notBefore).getSeconds())
                    .appendShort(validityDays)
                    .appendByte(keyPairProviderName.length)
                    .appendBytes(keyPairProviderName)
                    .appendBytes(serialNumber.toByteArray())
                    .toBase64String()
                    // Replace the '/' and '+' characters and drop the padding
                    .replace("/", "_0")
                    .replace("+", "_1")
                    .replace("=", "");
        }
        return printableDeploymentKey;
    }


    private KeyPair generateCaKeyPair(final SecureRandom random) {
        try {
            keyPairGenerator.initialize(new ECGenParameterSpec(EC_PARAMS), random);
            return keyPairGenerator.generateKeyPair();
        } catch (final InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        }
    }

    private KeyPair getMasterKeyPair(final KeyEntropyProvider random) {
        try {
            final KeyPairGenerator masterKeyPairGenerator = KeyPairGenerator.getInstance("RSA");
            masterKeyPairGenerator.initialize(3072, random);
            return masterKeyPairGenerator.generateKeyPair();
        } catch (final NoSuchAlgorithmException e) {
            // All JVMs must support RSA
            throw new RuntimeException(e);
        }
    }

    public X509Certificate getRootCaCertificate() {
        return rootCaCertificate;
    }

    private X509Certificate encodeRootCaCertificate(final SecureRandom random) {

        try {
            return new X509CertificateBuilder()
                    .publicKey(caKeyPair.getPublic())
                    .signature(Signature.getInstance(SHA256_WITH_ECDSA), SHA256_WITH_ECDSA_OID,
                            caKeyPair.getPrivate(), random)
                    .validity(notBefore, notBefore.plus(validityDays, ChronoUnit.DAYS))
                    .issuerDn(CA_CERT_ISSUER_DN)
                    .subjectDn(CA_CERT_ISSUER_DN)
                    .serialNumber(serialNumber)
                    .keyUsage(true, EnumSet.of(X509CertificateBuilder.KeyUsage.KEY_CERT_SIGN,
                            X509CertificateBuilder.KeyUsage.CRL_SIGN))
                    .isCa()
                    .build();
        } catch( NoSuchAlgorithmException | InvalidKeyException | SignatureException  e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Generates a new SSL key pair using the deployment key's CA certificate.
     * <p>
     * The deployment key will include the provided {@code dnsNames} in its SSL certificate's subject alternative names.
     * The {@code dnsNames} must contain at least one DNS name.
     *
     * @param subjectDn
     *            The SSL certificate's subject Dn
     * @param dnsNames
     *            The DNS names to add to the SSL certificate's subject alternative names
     * @return A PrivateKey / SSL certificate pair
     */
    public Pair<PrivateKey, X509Certificate> generateSslKeyPair(final Dn subjectDn,
            final Collection<String> dnsNames) throws LocalizedIllegalArgumentException {
        return generateSslKeyPair0(subjectDn, dnsNames, Instant.now(), DEFAULT_SSL_CERT_VALIDITY);
    }

    /**
     * Generates a new SSL key pair using the deployment key's CA certificate.
     *
     * @param subjectDn
     *            The SSL certificate's subject Dn
     * @param dnsNames
     *            The DNS names to add to the SSL certificate's subject alternative names
     * @param notBefore
     *            The timestamp at which the validity of the certificate starts
     * @param validity
     *            The time during which the SSL certificate will be valid. The certificate will lose its validity
     *            when {@code notBefore + validity} is reached
     * @return A PrivateKey / SSL certificate pair
     * @throws LocalizedIllegalArgumentException
     *             If the {@code notBefore} or {@code validity} values are invalid
     */
    public Pair<PrivateKey, X509Certificate> generateSslKeyPair(final Dn subjectDn,
            final Collection<String> dnsNames, final Instant notBefore,
            final Duration validity) throws LocalizedIllegalArgumentException {
        return generateSslKeyPair0(subjectDn, dnsNames, notBefore, validity);
    }

    /**
     * Generates a new SSL key pair using the deployment key's CA certificate, with the Writable Replica extension.
     *
     * @param subjectDn
     *            The SSL certificate's subject Dn
     * @param dnsNames
     *            The DNS names to add to the SSL certificate's subject alternative names
     * @param notBefore
     *            The timestamp at which the validity of the certificate starts
     * @param validity
     *            The time during which the SSL certificate will be valid. The certificate will lose its validity
     *            when {@code notBefore + validity} is reached
     * @return A PrivateKey / SSL certificate pair
     * @throws LocalizedIllegalArgumentException
     *             If the {@code notBefore} or {@code validity} values are invalid
     */
    public Pair<PrivateKey, X509Certificate> generateSslKeyPairForWritableReplica(final Dn subjectDn,
            final Collection<String> dnsNames, final Instant notBefore,
            final Duration validity) throws LocalizedIllegalArgumentException {
        return generateSslKeyPair0(subjectDn, dnsNames, notBefore, validity,
                X509CertificateBuilder.ExtendedKeyUsage.BRALEDEX_WRITABLE_REPLICA);
    }

    private Pair<PrivateKey, X509Certificate> generateSslKeyPair0(final Dn subjectDn,
            final Collection<String> dnsNames, final Instant notBefore,
            final Duration validity, X509CertificateBuilder.ExtendedKeyUsage... extendedKeyUsages)
            throws LocalizedIllegalArgumentException {
        Reject.ifTrue(dnsNames.isEmpty(), "An SSL certificate must have at least one DNS name");
        // SSL key pairs use SECURE_RANDOM, so they are not derived from the deployment key and
        // differ on every call. This call reinitializes the shared keyPairGenerator.
        final KeyPair sslKeyPair = generateCaKeyPair(SECURE_RANDOM);
        // validity is not range-checked here. notAfter is simply notBefore plus validity.
        final Instant notAfter = notBefore.plus(validity);
        final X509CertificateBuilder builder = new X509CertificateBuilder();
        try {
            final EnumSet<X509CertificateBuilder.ExtendedKeyUsage> keyUsages =
                    EnumSet.of(X509CertificateBuilder.ExtendedKeyUsage.CLIENT_AUTH,
                            X509CertificateBuilder.ExtendedKeyUsage.SERVER_AUTH);
            // Extra usages are added to client and server auth, and the EnumSet drops any
            // duplicates.
            keyUsages.addAll(Arrays.asList(extendedKeyUsages));
            builder
                .publicKey(sslKeyPair.getPublic())
                .signature(Signature.getInstance(SHA256_WITH_ECDSA), SHA256_WITH_ECDSA_OID,
                        caKeyPair.getPrivate())
                .validity(notBefore, notAfter)
                .issuerDn(CA_CERT_ISSUER_DN)
                .subjectDn(subjectDn)
                .serialNumber(generateSerialNumber())
                .keyUsage(
                        true,
                        EnumSet.of(X509CertificateBuilder.KeyUsage.DIGITAL_SIGNATURE,
                                X509CertificateBuilder.KeyUsage.KEY_ENCIPHERMENT))
                .extendedKeyUsage(true, keyUsages)
                .subjectAlternativeName(false, dnsNames);
            return Pair.of(sslKeyPair.getPrivate(), builder.build());
        } catch(NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new RuntimeException(e);
        }
    }

    public Pair<PrivateKey, X509Certificate> getMasterKeyPair() {
        return masterKeyPair;
    }

    private static X509Certificate encodeMasterPublicKey(final KeyPair masterKeyPair) {
        try {
            return new X509CertificateBuilder()
                    .publicKey(masterKeyPair.getPublic())
                    .signature(Signature.getInstance("SHA256WithRSA"), "1.2.840.113549.1.1.11",
                            masterKeyPair.getPrivate())
                    .validity(Instant.EPOCH, Instant.EPOCH.plusSeconds(1))
                    .issuerDn(MASTER_KEY_DN)
                    .subjectDn(MASTER_KEY_DN)
                    .serialNumber(BigInteger.ONE)
                    .build();
        } catch (final NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final DeploymentKey that = (DeploymentKey) obj;
        // Equality compares the printable form: version, nonce, checksum, dates, provider name and
        // serial number.
        return toString().equals(that.toString());
    }

    @Override
    public int hashCode() {
        return Objects.hash(toString());
    }
}
