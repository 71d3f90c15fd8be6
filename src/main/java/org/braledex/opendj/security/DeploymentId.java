package org.braledex.opendj.security;

import static com.braledex.opendj.security.SecurityMessages.ERR_INVALID_DEPLOYMENT_ID;
import static com.braledex.opendj.security.SecurityMessages.ERR_INVALID_DEPLOYMENT_ID_PWD_COMBINATION;
import static org.braledex.opendj.security.X509CertificateBuilder.ExtendedKeyUsage.CLIENT_AUTH;
import static org.braledex.opendj.security.X509CertificateBuilder.ExtendedKeyUsage.BRALEDEX_WRITABLE_REPLICA;
import static org.braledex.opendj.security.X509CertificateBuilder.ExtendedKeyUsage.SERVER_AUTH;
import static org.braledex.opendj.security.X509CertificateBuilder.KeyUsage.CRL_SIGN;
import static org.braledex.opendj.security.X509CertificateBuilder.KeyUsage.DIGITAL_SIGNATURE;
import static org.braledex.opendj.security.X509CertificateBuilder.KeyUsage.KEY_CERT_SIGN;
import static org.braledex.opendj.security.X509CertificateBuilder.KeyUsage.KEY_ENCIPHERMENT;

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
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.braledex.i18n.LocalizableMessage;
import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.ByteStringBuilder;
import org.braledex.opendj.ldap.ByteStringReader;
import org.braledex.opendj.ldap.DecodeException;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.security.X509CertificateBuilder.ExtendedKeyUsage;
import org.braledex.util.Pair;
import org.braledex.util.Reject;
import org.braledex.util.annotations.VisibleForTesting;

/** Represents the cryptographic key material used by a deployment. */
public final class DeploymentId {

    /** The default validity (expiry) period of the generated CA certificate. */
    public static final Duration DEFAULT_CA_CERT_VALIDITY = Duration.of(3650, ChronoUnit.DAYS);
    /** The default validity (expiry) period of the generated SSL certificate. */
    public static final Duration DEFAULT_SSL_CERT_VALIDITY = Duration.of(365, ChronoUnit.DAYS);
    /** The default alias used when a CA certificate is generated in a keystore. */
    public static final String DEFAULT_CA_ALIAS = "ca-cert";
    /** The default alias used when an SSL key and certificate is generated in a keystore. */
    public static final String DEFAULT_SSL_KEY_PAIR_ALIAS = "ssl-key-pair";
    /** The default alias used when an encipherment keypair is generated in a keystore. */
    public static final String DEFAULT_MASTER_KEY_PAIR_ALIAS = "master-key";
    /** The current supported version of the deployment ID. */
    @VisibleForTesting
    static final byte VERSION = 1;

    /** A secure random number generator. */
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    /** The minimum CA certificate validity period that is allowed. */
    public static final Duration MIN_DEPLOYMENT_ID_VALIDITY = Duration.of(1, ChronoUnit.DAYS);
    /**
     * The maximum CA certificate validity period that is allowed. This is limited to avoid overflow issues due to the
     * way the certificate validity dates are encoded in the deployment ID.
     */
    public static final Duration MAX_DEPLOYMENT_ID_VALIDITY = Duration.of(Short.MAX_VALUE, ChronoUnit.DAYS);
    /** The number of bytes of entropy used in the nonce. */
    private static final int NONCE_LENGTH_BYTES = 16;
    /** The strength of the shared secret used to seed the key derivation mechanism. */
    private static final int BYTE_GENERATOR_SEED_LENGTH_BITS = 256;
    /** The number of bytes of entropy in the checksum of the derived shared secret. */
    private static final int CHECKSUM_LENGTH_BYTES = 1;
    /** The number of iterations performed by PBKDF2 */
    private static final int PBKDF2_ITERATION_COUNT = 3_500_000;
    /**
     * System property that replaces PBKDF2_ITERATION_COUNT when set to an integer.
     */
    private static final String PBKDF2_ITERATION_COUNT_PROPERTY = "org.braledex.opendj.security.DeploymentId.cost";
    /** The name of the algorithm that uses PBKDF2 to derive a key. */
    private static final String PBKDF2_WITH_HMAC_SHA256 = "PBKDF2WithHmacSHA256";
    /** The AES algorithm, used in CTR mode as a CSPRNG. */
    private static final String AES_CTR_NO_PADDING = "AES/CTR/NoPadding";
    /** ECDSA is used for the CA+SSL keys. */
    @VisibleForTesting
    private static final String EC = "EC";
    /**
     * The named curve used for the CA and SSL key pairs.
     */
    private static final String EC_PARAMS = "secp256r1";
    /** The name to use for the CA certificate. */
    @VisibleForTesting
    static final Dn CA_CERT_ISSUER_DN = Dn.valueOf("cn=Deployment key,o=BraleDex.com");
    /** The name to use for the master key certificate. */
    private static final Dn MASTER_KEY_DN = Dn.valueOf("cn=Master key,o=BraleDex.com");
    /** The number of bits of entropy in the certificate serial number. */
    private static final int SERIAL_NUMBER_BITS_OF_ENTROPY = 80;
    /** The Java algorithm name for the SHA256+ECDSA signature algorithm. */
    private static final String SHA256_WITH_ECDSA = "SHA256withECDSA";
    /** The OID for the SHA256+ECDSA signature algorithm */
    private static final String SHA256_WITH_ECDSA_OID = "1.2.840.10045.4.3.2";
    /**
     * The earliest allowed notBefore timestamp for the certificate. This is fixed to the 2019-04-01 00:00:00Z so that
     * the encoding of the notBefore date in the deployment ID takes just four bytes.
     */
    private static final Instant EARLIEST_NOT_BEFORE = Instant.ofEpochSecond(1554076800L);
    /** The latest allowed notBefore timestamp, {@code Integer.MAX_VALUE} seconds after the earliest one. */
    private static final Instant LATEST_NOT_BEFORE = EARLIEST_NOT_BEFORE.plusSeconds(Integer.MAX_VALUE);

    /** The keypair used by the CA to sign client certificates. */
    private final KeyPair caKeyPair;
    /** The keypair used to encipher data, i.e. the master keypair. */
    private final Pair<PrivateKey, X509Certificate> masterKeyPair;
    /** The 128 bit random nonce. */
    private final byte[] nonce;
    /** A checksum of the derived seed, used to determine if the same password was used. */
    private final byte[] seedChecksum;
    /** The notBefore date of the root CA certificate. */
    private final Instant notBefore;
    /** The number of days that the root CA certificate is valid. */
    private final short validityDays;
    /** The root CA certificate's serial number. */
    private final BigInteger serialNumber;
    /** The cryptographic key generator that creates keys using this provider. */
    private final KeyPairGenerator keyPairGenerator;
    /** The root CA certificate itself. */
    private final X509Certificate rootCaCertificate;

    /** String representation of this object. */
    private String printableDeploymentId;

    /**
     * Generates a deployment ID using the specified password.
     *
     * @param password
     *            The password used as the basis for deploymentId. It must not be empty.
     * @return A DeploymentId instance, which allows its cryptographic artifacts to be retrieved (e.g. to be added to a
     *         keystore).
     * @throws IllegalArgumentException If {@code password} is empty.
     */
    public static DeploymentId generateDeploymentId(char[] password) {
        // Defaults to the current time and DEFAULT_CA_CERT_VALIDITY (3650 days).
        return generateDeploymentId(password, Instant.now(), DEFAULT_CA_CERT_VALIDITY);
    }

    /**
     * Generates a deployment ID using the specified password.
     *
     * @param password
     *            The password used as the basis for deploymentId. It must not be empty.
     * @param notBefore
     *            The start of the validity period of the root CA certificate, falling between
     *            {@link #EARLIEST_NOT_BEFORE} and {@link #LATEST_NOT_BEFORE}.
     * @param validity
     *            The validity period of the root CA certificate, between {@link #MIN_DEPLOYMENT_ID_VALIDITY} and
     *            {@link #MAX_DEPLOYMENT_ID_VALIDITY}.
     * @return A DeploymentId instance, which allows its cryptographic artifacts to be retrieved (e.g. to be added to a
     *         keystore).
     * @throws IllegalArgumentException If {@code password} is empty or the validity or notBefore is out of range.
     */
    public static DeploymentId generateDeploymentId(char[] password, Instant notBefore, Duration validity) {
        // The range check keeps validity.toDays() within a short, since the maximum is
        // Short.MAX_VALUE days. toDays() truncates, so 36 hours becomes 1 day.
        if (validity.compareTo(MIN_DEPLOYMENT_ID_VALIDITY) < 0 || MAX_DEPLOYMENT_ID_VALIDITY.compareTo(validity) < 0) {
            throw new IllegalArgumentException(String.format("validity must be a duration between %s and %s",
                    MIN_DEPLOYMENT_ID_VALIDITY, MAX_DEPLOYMENT_ID_VALIDITY));
        }
        try {
            // The nonce is random per generated ID and also serves as the PBKDF2 salt.
            byte[] nonce = new byte[NONCE_LENGTH_BYTES];
            SECURE_RANDOM.nextBytes(nonce);
            // notBefore is truncated to whole seconds because only whole seconds are encoded.
            // Otherwise the instance built from the parsed ID would hold a different notBefore and
            // certificate validity.
            return new DeploymentId(nonce,
                    password,
                    notBefore.truncatedTo(ChronoUnit.SECONDS),
                    (short) validity.toDays(),
                    KeyPairGenerator.getInstance(EC),
                    generateSerialNumber());
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static BigInteger generateSerialNumber() {
        // The result lies in [0, 2^80), so toByteArray() gives at most 11 bytes, including a sign
        // byte when the top bit is set.
        return new BigInteger(SERIAL_NUMBER_BITS_OF_ENTROPY, SECURE_RANDOM);
    }

    /**
     * Creates a new {@code DeploymentId} using its external (i.e. printable) form.
     *
     * @param deploymentId A non-{@code null} deployment ID.
     * @param password The password used to generate the DeploymentId
     * @param warningHandler Prints a warning if the deploymentID uses a different version of the algorithm
     * @return A new {@code DeploymentId} based on its external form.
     * @throws NoSuchProviderException if the KeyPairGenerator is not available.
     * @throws DecodeException if the deployment ID or the password is incorrect.
     */
    public static DeploymentId valueOf(String deploymentId, char[] password, Consumer<LocalizableMessage> warningHandler)
            throws DecodeException, NoSuchProviderException {
        try {
            final DeploymentIdParameters parameters = new DeploymentIdParameters(deploymentId);
            // A different version only triggers a warning; the ID is still decoded with the
            // current layout.
            if (parameters.version != VERSION) {
                warningHandler.accept(SecurityMessages.INFO_INVALID_DEPLOYMENT_ID_VERSION.get(parameters.version));
            }
            // Uses the provider name recorded in the ID. NoSuchProviderException propagates if
            // that provider is not installed.
            return new DeploymentId(parameters.nonce,
                    password,
                    parameters.notBefore,
                    parameters.validityDays,
                    KeyPairGenerator.getInstance(EC, parameters.providerName),
                    parameters.serialNumber)
                            .verify(parameters.seedChecksum);
        } catch (final DecodeException | IllegalArgumentException e) {
            // Both a failed checksum and a constructor rejection (empty password, out-of-range
            // dates) are reported as the same combination error. This replaces the more specific
            // message from DeploymentIdParameters.
            throw DecodeException.fatalError(ERR_INVALID_DEPLOYMENT_ID_PWD_COMBINATION.get());
        } catch (final NoSuchAlgorithmException e) {
            // Won't happen as we control the KeyPairGenerator algorithm name.
            throw new RuntimeException(e);
        }
    }

    /** Constructs a new DeploymentId using the supplied nonce and password. */
    private DeploymentId(
            final byte[] nonce,
            final char[] password,
            final Instant notBefore,
            final short validityDays,
            final KeyPairGenerator keyPairGenerator,
            final BigInteger serialNumber) {
        Reject.ifTrue(nonce.length != NONCE_LENGTH_BYTES, "nonce length is invalid");
        Reject.ifTrue(password.length == 0, "password must not be empty");
        Reject.ifTrue(notBefore.isBefore(EARLIEST_NOT_BEFORE), "notBefore is too early");
        Reject.ifTrue(notBefore.isAfter(LATEST_NOT_BEFORE), "notBefore is too late");
        // validityDays is at least one; the upper bound comes from the short type.
        Reject.ifTrue(validityDays < 1, "validityDays must be at least one");
        // Zero and negative serial numbers are rejected. A zero draw from generateSerialNumber()
        // would fail here.
        Reject.ifTrue(serialNumber.signum() < 1, "serialNumber must be positive");
        this.keyPairGenerator = keyPairGenerator;
        this.nonce = nonce;
        // Deriving the seed runs the full PBKDF2 iteration count, which makes each generation and
        // each parse slow by design of the cost setting.
        final byte[] seed = deriveSeed(password, nonce);
        this.seedChecksum = checksum(seed);
        this.notBefore = notBefore;
        this.validityDays = validityDays;
        this.serialNumber = serialNumber;
        // The seeded generator is a single keystream consumed in a fixed order: CA key pair, then
        // the root certificate signature, then the master key pair. Reordering these calls, or
        // adding a draw before them, changes every key derived from an existing deployment ID and
        // password.
        final KeyEntropyProvider random = new KeyEntropyProvider(seed);
        this.caKeyPair = generateCaKeyPair(random);
        this.rootCaCertificate = encodeRootCaCertificate(random);
        final KeyPair masterKeyPair = getMasterKeyPair(random);
        final X509Certificate masterPublicKey = encodeMasterPublicKey(masterKeyPair);
        this.masterKeyPair = Pair.of(masterKeyPair.getPrivate(), masterPublicKey);
    }

    /** Determines that {@code seedChecksum} matches this object's checksum of its seed, throwing an exception if not. */
    private DeploymentId verify(byte[] seedChecksum) throws DecodeException {
        // MessageDigest.isEqual also returns false when the lengths differ.
        if (!MessageDigest.isEqual(this.seedChecksum, seedChecksum)) {
            throw DecodeException.fatalError(ERR_INVALID_DEPLOYMENT_ID_PWD_COMBINATION.get());
        }
        return this;
    }

    /** Derives an AES-256 seed from the password using PBKDF2 with SHA-256. */
    private static byte[] deriveSeed(char[] password, byte[] salt) {
        try {
            // The system property overrides the iteration count. An ID must be parsed with the
            // same count it was generated with, otherwise the seed, the checksum and all derived
            // keys differ. A missing or non-numeric property falls back to the default.
            final int iterations = Integer.getInteger(PBKDF2_ITERATION_COUNT_PROPERTY, PBKDF2_ITERATION_COUNT);
            final PBEKeySpec keySpec = new PBEKeySpec(password, salt, iterations, BYTE_GENERATOR_SEED_LENGTH_BITS);
            return SecretKeyFactory.getInstance(PBKDF2_WITH_HMAC_SHA256)
                    .generateSecret(keySpec)
                    .getEncoded();
        } catch (final NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new RuntimeException(e);
        }
    }

    /** Generates a checksum over the supplied bytes using SHA-256. */
    private static byte[] checksum(byte[] bytes) {
        try {
            final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            // Only the first digest byte is kept, so a wrong password still matches about one time
            // in 256. In that case the derived keys silently differ from the original ones.
            return Arrays.copyOf(sha256.digest(bytes), CHECKSUM_LENGTH_BYTES);
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /** A deterministic random generator that returns the AES-CTR keystream derived from the seed. */
    private static final class KeyEntropyProvider extends SecureRandom {

        private final Cipher cipher;

        private KeyEntropyProvider(final byte[] seed) {
            try {
                this.cipher = Cipher.getInstance(AES_CTR_NO_PADDING);
                // The IV is fixed so that the keystream depends only on the seed. The seed differs
                // for each nonce because the nonce is the PBKDF2 salt.
                this.cipher.init(Cipher.ENCRYPT_MODE,
                        new SecretKeySpec(seed, "AES"),
                        new IvParameterSpec(new byte[NONCE_LENGTH_BYTES]));
            } catch (final NoSuchAlgorithmException
                    | InvalidKeyException
                    | InvalidAlgorithmParameterException
                    | NoSuchPaddingException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void nextBytes(final byte[] bytes) {
            try {
                // Encrypting zeros in CTR mode yields the raw keystream. The cipher keeps its
                // counter between calls, so successive calls continue the stream rather than
                // repeating it.
                cipher.update(new byte[bytes.length], 0, bytes.length, bytes);
            } catch (ShortBufferException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Constructs the base-64 encoded representation that forms the DeploymentId. */
    @Override
    public String toString() {
        // Computed once and cached. All the encoded fields are final, so the cached value cannot
        // go stale.
        if (printableDeploymentId == null) {
            final byte[] keyPairProviderName = keyPairGenerator.getProvider()
                    .getName()
                    .getBytes(StandardCharsets.US_ASCII);
            // Layout: 1 version byte, 16 nonce bytes, 1 checksum byte, a 4-byte offset in seconds
            // from EARLIEST_NOT_BEFORE, a 2-byte validity in days, a 1-byte provider name length,
            // the ASCII provider name, then the serial number. With a 3-character provider name
            // and a 10-byte serial this is 1+16+1+4+2+1+3+10 = 38 bytes. DeploymentIdParameters
            // reads the same order.
            final ByteStringBuilder builder = new ByteStringBuilder().appendByte(VERSION)
                    .appendBytes(nonce)
                    .appendBytes(seedChecksum)
                    .appendInt((int) Duration.between(EARLIEST_NOT_BEFORE, notBefore).getSeconds())
                    .appendShort(validityDays)
                    .appendByte(keyPairProviderName.length)
                    .appendBytes(keyPairProviderName)
                    .appendBytes(serialNumber.toByteArray());
            // '_' is not in the Base64 alphabet, so "_0" and "_1" can be mapped back without
            // ambiguity. Padding is dropped here and restored by the parser.
            printableDeploymentId = builder.toByteString()
                    .toBase64String()
                    .replace("/", "_0")
                    .replace("+", "_1")
                    .replace("=", "");
        }
        return printableDeploymentId;
    }

    /** Generates the CA secp256r1 keypair using the specified random number generator. */
    private KeyPair generateCaKeyPair(final SecureRandom random) {
        try {
            keyPairGenerator.initialize(new ECGenParameterSpec(EC_PARAMS), random);
            return keyPairGenerator.generateKeyPair();
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        }
    }

    /** Generates a 3072-bit RSA keypair using the specified random number generator. Used for encipherment. */
    private KeyPair getMasterKeyPair(KeyEntropyProvider random) {
        try {
            final KeyPairGenerator masterKeyPairGenerator = KeyPairGenerator.getInstance("RSA");
            // Draws from the keystream after the root certificate signature, so this key pair
            // depends on everything generated before it.
            masterKeyPairGenerator.initialize(3072, random);
            return masterKeyPairGenerator.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /** Returns the root CA certificate. */
    public X509Certificate getRootCaCertificate() {
        return rootCaCertificate;
    }

    /** Creates the self-signed root CA certificate, signing it with the CA private key using {@code random}. */
    private X509Certificate encodeRootCaCertificate(SecureRandom random) {
        try {
            return new X509CertificateBuilder().publicKey(caKeyPair.getPublic())
                    .signature(Signature.getInstance(SHA256_WITH_ECDSA),
                            SHA256_WITH_ECDSA_OID,
                            caKeyPair.getPrivate(),
                            random)
                    .validity(notBefore, notBefore.plus(validityDays, ChronoUnit.DAYS))
                    .issuerDn(CA_CERT_ISSUER_DN)
                    .subjectDn(CA_CERT_ISSUER_DN)
                    .serialNumber(serialNumber)
                    .keyUsage(true, EnumSet.of(KEY_CERT_SIGN, CRL_SIGN))
                    .isCa()
                    .build();
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            // Will not happen since we control the signature algorithm parameters.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a new SSL certificate and matching private key, signed by the deployment ID's CA key pair. The
     * certificate is valid from now for {@link #DEFAULT_SSL_CERT_VALIDITY}.
     *
     * @param subjectDn
     *          The subject distinguished name to use for the certificate.
     * @param dnsNames
     *          The set of DNS names this key and certificate are valid for. This must contain at least one DNS name.
     * @return A pair of key pair and certificate.
     * @throws LocalizedIllegalArgumentException If insufficient DNS names supplied.
     */
    public Pair<PrivateKey, X509Certificate> generateSslKeyPair(Dn subjectDn, Collection<String> dnsNames)
            throws LocalizedIllegalArgumentException {
        return generateSslKeyPair0(subjectDn, dnsNames, Instant.now(), DEFAULT_SSL_CERT_VALIDITY);
    }

    /**
     * Returns a new SSL certificate and matching private key, signed by the deployment ID's CA key pair. The
     * certificate's validity period is defined by {@code notBefore} and {@code validity}.
     *
     * @param subjectDn
     *          The subject distinguished name to use for the certificate.
     * @param dnsNames
     *          The set of DNS names this key and certificate are valid for. This must contain at least one DNS name.
     * @param notBefore
     *          The start of the validity period of the SSL certificate. This is expected to be in the current time.
     * @param validity
     *            The validity period of the SSL certificate.
     * @return A pair of key pair and certificate.
     * @throws LocalizedIllegalArgumentException If insufficient DNS names supplied.
     */
    public Pair<PrivateKey, X509Certificate> generateSslKeyPair(Dn subjectDn,
                                                                Collection<String> dnsNames,
                                                                Instant notBefore,
                                                                Duration validity)
            throws LocalizedIllegalArgumentException {
        return generateSslKeyPair0(subjectDn, dnsNames, notBefore, validity);
    }

    /**
     * Returns a new SSL certificate, signed by the deployment ID's CA key pair, and matching private key suitable for
     * a writable replica. The certificate's validity period is defined by {@code notBefore} and {@code validity}.
     *
     * @param subjectDn
     *          The subject distinguished name to use for the certificate.
     * @param dnsNames
     *          The set of DNS names this key and certificate are valid for. This must contain at least one DNS name.
     * @param notBefore
     *          The start of the validity period of the SSL certificate. This is expected to be in the current time.
     * @param validity
     *            The validity period of the SSL certificate.
     * @return A pair of key pair and certificate.
     * @throws LocalizedIllegalArgumentException If insufficient DNS names supplied.
     */
    public Pair<PrivateKey, X509Certificate> generateSslKeyPairForWritableReplica(Dn subjectDn,
                                                                                  Collection<String> dnsNames,
                                                                                  Instant notBefore,
                                                                                  Duration validity)
            throws LocalizedIllegalArgumentException {
        return generateSslKeyPair0(subjectDn, dnsNames, notBefore, validity, BRALEDEX_WRITABLE_REPLICA);
    }

    private Pair<PrivateKey, X509Certificate> generateSslKeyPair0(Dn subjectDn,
                                                                  Collection<String> dnsNames,
                                                                  Instant notBefore,
                                                                  Duration validity,
                                                                  ExtendedKeyUsage... extendedKeyUsages)
            throws LocalizedIllegalArgumentException {
        // An empty collection is rejected before any key is generated.
        Reject.ifTrue(dnsNames.isEmpty(), "An SSL certificate must have at least one DNS name");
        // Re-initializes the shared CA key generator with the system random. SSL key pairs are
        // therefore secp256r1 keys from the same provider, but they are not reproducible from the
        // password.
        final KeyPair sslKeyPair = generateCaKeyPair(SECURE_RANDOM);
        // No range check applies to the SSL validity, unlike the CA certificate.
        final Instant notAfter = notBefore.plus(validity);
        final X509CertificateBuilder builder = new X509CertificateBuilder();
        try {
            // Client and server authentication are always present; extra usages are merged, and
            // the EnumSet drops duplicates.
            final EnumSet<ExtendedKeyUsage> keyUsages = EnumSet.of(CLIENT_AUTH, SERVER_AUTH);
            keyUsages.addAll(Arrays.asList(extendedKeyUsages));
            builder.publicKey(sslKeyPair.getPublic())
                    .signature(Signature.getInstance(SHA256_WITH_ECDSA), SHA256_WITH_ECDSA_OID, caKeyPair.getPrivate())
                    .validity(notBefore, notAfter)
                    .issuerDn(CA_CERT_ISSUER_DN)
                    .subjectDn(subjectDn)
                    .serialNumber(generateSerialNumber())
                    .keyUsage(true, EnumSet.of(DIGITAL_SIGNATURE, KEY_ENCIPHERMENT))
                    .extendedKeyUsage(true, keyUsages)
                    .subjectAlternativeName(false, dnsNames);
            return Pair.of(sslKeyPair.getPrivate(), builder.build());
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            // Will not happen since we control the signature algorithm parameters.
            throw new RuntimeException(e);
        }
    }

    /** Returns the keypair that can be used to store data using asymmetric encipherment. */
    public Pair<PrivateKey, X509Certificate> getMasterKeyPair() {
        return masterKeyPair;
    }

    private static X509Certificate encodeMasterPublicKey(final KeyPair masterKeyPair) {
        try {
            return new X509CertificateBuilder().publicKey(masterKeyPair.getPublic())
                    .signature(Signature.getInstance("SHA256WithRSA"),
                            "1.2.840.113549.1.1.11",
                            masterKeyPair.getPrivate())
                    .validity(Instant.EPOCH, Instant.EPOCH.plusSeconds(1))
                    .issuerDn(MASTER_KEY_DN)
                    .subjectDn(MASTER_KEY_DN)
                    .serialNumber(BigInteger.ONE)
                    .build();
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            // Will not happen since we control the signature algorithm parameters.
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the encoded form, so version, nonce, checksum, dates, provider name and serial
        // number must all match.
        return obj instanceof DeploymentId && this.toString().equals(obj.toString());
    }

    @Override
    public int hashCode() {
        // Hashes the same string used by equals, keeping the two consistent.
        return Objects.hash(this.toString());
    }

    /** A wrapper around the components of the deployment ID, obtained by parsing the printable string form. */
    public static final class DeploymentIdParameters {
        private final byte version;
        private final byte[] nonce;
        private final byte[] seedChecksum;
        private final Instant notBefore;
        private final short validityDays;
        private final String providerName;
        private final BigInteger serialNumber;

        public DeploymentIdParameters(String deploymentId) throws DecodeException {
            try {
                StringBuilder deploymentIdBase64 =
                        new StringBuilder(deploymentId.replace("_0", "/").replace("_1", "+"));
                // Restores the '=' padding removed by toString(), up to a multiple of four
                // characters.
                while (deploymentIdBase64.length() % 4 != 0) {
                    deploymentIdBase64.append("=");
                }
                final ByteStringReader reader = ByteString.valueOfBase64(deploymentIdBase64.toString()).asReader();
                this.version = reader.readByte();
                this.nonce = reader.readByteString(NONCE_LENGTH_BYTES).toByteArray();
                this.seedChecksum = reader.readByteString(CHECKSUM_LENGTH_BYTES).toByteArray();
                // The offset is read as a signed int, so a negative value yields a date before
                // EARLIEST_NOT_BEFORE. The constructor rejects it in valueOf, but this class alone
                // does not.
                this.notBefore = EARLIEST_NOT_BEFORE.plusSeconds(reader.readInt());
                this.validityDays = reader.readShort();
                // The provider name has a one-byte length prefix, matching the single byte written
                // by toString().
                final byte length = reader.readByte();
                this.providerName = reader.readByteString(length).toAsciiString();
                // The serial number takes all remaining bytes, so it must stay the last field in
                // both the encoder and this parser.
                this.serialNumber = new BigInteger(reader.readByteString(reader.remaining()).toByteArray());
            } catch (IndexOutOfBoundsException | DateTimeException | IllegalArgumentException e) {
                throw DecodeException.fatalError(ERR_INVALID_DEPLOYMENT_ID.get());
            }
        }

        public byte getVersion() {
            return version;
        }

        public Instant getNotBefore() {
            return notBefore;
        }

        public Instant getNotAfter() {
            // Derived from the stored day count rather than stored directly.
            return notBefore.plus(validityDays, ChronoUnit.DAYS);
        }

        public BigInteger getSerialNumber() {
            return serialNumber;
        }

        public String getProviderName() {
            return providerName;
        }
    }
}
