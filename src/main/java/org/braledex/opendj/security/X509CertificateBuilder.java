package org.braledex.opendj.security;

import com.braledex.opendj.security.SecurityMessages;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.opendj.io.Asn1;
import org.braledex.opendj.io.Asn1Tag;
import org.braledex.opendj.io.Asn1Writer;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.Dn;
import org.braledex.util.Reject;
import org.braledex.util.annotations.VisibleForTesting;

/**
 * Used to build and sign an X.509 v3 certificate.
 */
public final class X509CertificateBuilder {

    /** The dNSName parameter of a GeneralName. */
    private static final byte ALT_NAME_DNS_NAME_TAG = Asn1Tag.contextSpecific().number(2);

    /** "*." (used to support wildcard DNS names). */
    private static final String OPTIONAL_STAR_DOT = "(\\*\\.)?";

    /** A single DNS label as defined in RFC1035, including numeric-only labels (RFC1123). */
    private static final String DNS_LABEL =
            "(([a-zA-Z0-9])+|([a-zA-Z0-9][a-zA-Z0-9-]*[a-zA-Z0-9]))";

    /** Zero or more subsequent labels, each preceded by a dot. */
    private static final String OPTIONAL_SUBSEQUENT_LABELS =
            "(\\." + DNS_LABEL + ")*";

    /** Pattern used to validate user provided DNS names. */
    private static final Pattern DNS_NAME_PATTERN = Pattern.compile(OPTIONAL_STAR_DOT + DNS_LABEL + OPTIONAL_SUBSEQUENT_LABELS);

    /** X.509 certificates are identified by a version number. */
    private static final int VERSION_3 = 2;

    /**
     * Times before this instant are encoded as UTC time, later ones as generalized time
     * (RFC 5280, section 4.1.2.5.1).
     */
    private static final Instant RFC5280_CUTOVER = Instant.parse("2050-01-01T00:00:00Z");

    /** The X.509 certificate factory. */
    private static final CertificateFactory CERTIFICATE_FACTORY;
    @VisibleForTesting
    static final String SUBJECT_ALTERNATIVE_NAME_OID = "2.5.29.17";
    @VisibleForTesting
    static final String BASIC_CONSTRAINTS_OID = "2.5.29.19";
    @VisibleForTesting
    static final String KEY_USAGE_OID = "2.5.29.15";
    @VisibleForTesting
    static final String EXTENDED_KEY_USAGE_OID = "2.5.29.37";

    static {
        try {
            CERTIFICATE_FACTORY = CertificateFactory.getInstance("X.509");
        } catch (final CertificateException impossible) {
            // X.509 is known. At worse there's a runtime config error.
            throw new RuntimeException(impossible);
        }
    }

    /**
     * The builder methods that must be called before {@link #build()}; their names are used when reporting
     * missing calls.
     */
    private enum MandatoryMethods {
        /**
         * Declaration order fixes the order in which missing calls are listed in the build() error
         * message.
         */
        SIGNATURE("signature"),
        VALIDITY("validity"),
        PUBLIC_KEY("publicKey"),
        ISSUER_DN("issuerDn"),
        SUBJECT_DN("subjectDn"),
        SERIAL_NUMBER("serialNumber");

        private final String methodName;

        MandatoryMethods(String methodName) {
            this.methodName = methodName;
        }

        @Override
        public String toString() {
            return methodName;
        }
    }

    /**
     * These fields stay null until their setter runs. build() relies on missingCalls, not null
     * checks, to guarantee they are set.
     */
    private Signature signatureAlgorithm;
    private String signatureAlgorithmOid;
    private Instant notBefore;
    private Instant notAfter;
    private PublicKey publicKey;
    private Dn issuerDn;
    private Dn subjectDn;
    private final List<CertificateExtension> extensions = new ArrayList<>();

    private PrivateKey privateKey;
    private SecureRandom random;
    private BigInteger serialNumber;

    /** The class builder keeps track of all missing fields in this set. */
    private final EnumSet<MandatoryMethods> missingCalls = EnumSet.allOf(MandatoryMethods.class);

    /**
     * Signs the certificate. A basic signature will look something like the following: <blockquote>
     *
     * <pre>
     *   <code>X509CertificateBuilder builder = new X509CertificateBuilder();
     * return builder.signature(Signature.getInstance("SHA256withRSA"),
     *                          "1.2.840.113549.1.1.11",
     *                          myKeyPair.getPrivate())
     *       .validity(Instant.now(),
     *                 Instant.now().plus(100, DAYS))
     *       .publicKey(myKeyPair.getPublic())
     *       .issuerDn(Dn.valueOf("cn=myIssuer"))
     *       .subjectDn(Dn.valueOf("cn=mySubject"))
     *       .serialNumber(BigInteger.ONE) // do not do this in production
     *       .build()</code>
     * </pre>
     *
     * </blockquote>
     *
     * @param signatureAlgorithm
     *            The signature algorithm to use
     * @param algorithmOid
     *            The signature algorithm oid
     * @param privateKey
     *            The signing private key
     * @return A reference to this builder, useful for method chaining
     */
    public X509CertificateBuilder signature(Signature signatureAlgorithm, String algorithmOid, PrivateKey privateKey) {
        // Each call creates its own SecureRandom, which is later passed to initSign.
        return signature(signatureAlgorithm, algorithmOid, privateKey, new SecureRandom());
    }

    /**
     * Signs the certificate using the provided {@link SecureRandom}.
     *
     * @param signatureAlgorithm
     *            The signature algorithm to use
     * @param algorithmOid
     *            The signature algorithm oid
     * @param privateKey
     *            The signing private key
     * @param random
     *            A random number generator
     * @return A reference to this builder, useful for method chaining
     * @see #signature(Signature, String, PrivateKey)
     */
    public X509CertificateBuilder signature(Signature signatureAlgorithm,
                                            String algorithmOid,
                                            PrivateKey privateKey, SecureRandom random) {
        Reject.ifNull(signatureAlgorithm, "signatureAlgorithm cannot be null");
        Reject.ifNull(algorithmOid, "algorithmOid cannot be null");
        Reject.ifNull(privateKey, "privateKey cannot be null");
        // Each mandatory flag is cleared only after all checks pass, so a rejected call still
        // counts as missing. Calling a setter again overwrites the earlier values.
        missingCalls.remove(MandatoryMethods.SIGNATURE);
        this.signatureAlgorithm = signatureAlgorithm;
        this.signatureAlgorithmOid = algorithmOid;
        this.privateKey = privateKey;
        this.random = random;
        return this;
    }

    /**
     * Sets the temporal validity of the certificate. The <code>notBefore</code> parameter can be used by a
     * client to determine if the certificate is ready to be used. The <code>notAfter</code>
     * parameter formally marks the end of the certificate's usability.
     * <p>
     * See RFC 5280, section 4.1.2.5 for the constraints that apply to how X.509 certificate times are encoded.
     *
     * @param notBefore
     *            The first instant at which the certificate is valid
     * @param notAfter
     *            The first instant at which the certificate is no longer valid
     * @return A reference to this builder, useful for method chaining
     */
    public X509CertificateBuilder validity(Instant notBefore, Instant notAfter) {
        Reject.ifNull(notBefore, "notBefore cannot be null");
        Reject.ifNull(notAfter, "notAfter cannot be null");
        // Equal instants are accepted, which gives a zero-length validity period.
        Reject.ifTrue(notAfter.isBefore(notBefore), "notAfter cannot be earlier than notBefore");
        missingCalls.remove(MandatoryMethods.VALIDITY);
        this.notBefore = notBefore;
        this.notAfter = notAfter;
        return this;
    }

    /**
     * Sets the certificate's public key.
     *
     * @param publicKey
     *            The subject's public key
     * @return A reference to this builder, useful for method chaining
     */
    public X509CertificateBuilder publicKey(PublicKey publicKey) {
        Reject.ifNull(publicKey, "publicKey cannot be null");
        missingCalls.remove(MandatoryMethods.PUBLIC_KEY);
        this.publicKey = publicKey;
        return this;
    }

    /**
     * Sets the certificate's issuer Distinguished Name.
     *
     * @param issuerDn
     *            The issuer's Distinguished Name
     * @return A reference to this builder, useful for method chaining
     */
    public X509CertificateBuilder issuerDn(final Dn issuerDn) {
        Reject.ifNull(issuerDn, "issuerDn cannot be null");
        missingCalls.remove(MandatoryMethods.ISSUER_DN);
        this.issuerDn = issuerDn;
        return this;
    }

    /**
     * Sets the certificate's subject Distinguished Name.
     *
     * @param subjectDn
     *            The subject's Distinguished Name
     * @return A reference to this builder, useful for method chaining
     */
    public X509CertificateBuilder subjectDn(Dn subjectDn) {
        Reject.ifNull(subjectDn, "subjectDn cannot be null");
        missingCalls.remove(MandatoryMethods.SUBJECT_DN);
        this.subjectDn = subjectDn;
        return this;
    }

    /**
     * Sets the certificate's serial number. Serial numbers must <em>not</em> be reused by the same private
     * key. The serial number must be positive and no longer than 20 bytes.
     * <p>
     * <strong>Warning:</strong> Failure to use a unique serial number for each certificate will confuse
     * clients relying on the built certificate.
     * </p>
     *
     * @param serialNumber
     *            The certificate's serial number
     * @return A reference to this builder, useful for method chaining
     */
    public X509CertificateBuilder serialNumber(BigInteger serialNumber) {
        Reject.ifNull(serialNumber, "serialNumber cannot be null");
        // signum() < 1 rejects zero as well as negative values.
        Reject.ifTrue(serialNumber.signum() < 1, "The serial number must be positive");
        // toByteArray() is two's complement and includes a sign byte, so the limit is checked on
        // the DER content length. A positive value with its top bit set needs an extra zero byte:
        // 2^159 has 160 bits but encodes as 21 bytes and is rejected, while 2^159 - 1 fits in 20.
        Reject.ifTrue(serialNumber.toByteArray().length > 20, "Serial number cannot be longer than 20 bytes");
        missingCalls.remove(MandatoryMethods.SERIAL_NUMBER);
        this.serialNumber = serialNumber;
        return this;
    }

    /**
     * Makes this certificate a CA certificate. This method adds the Basic Constraints extension with the DER sequence <code>30 03 01 01 FF</code>.
     * This takes the following arguments:
     * <ol>
     * <li>Extension ID: 2.5.29.19</li>
     * <li>Is Critical: yes</li>
     * <li>Extension Value: a DER sequence containing the cA flag set to true</li>
     * </ol>
     *
     * <blockquote><pre>
     *   SEQUENCE {
     *     ...
     *     [3] {
     *       SEQUENCE {
     *         -- this is the extension
     *         SEQUENCE {
     *           OID (2.5.29.19), -- "Basic Constraints"
     *           BOOLEAN (true),  -- critical
     *           OCTET STRING     -- extension value
     *             SEQUENCE {
     *               boolean True   -- isCA
     *            }
     *         }
     *       }
     *     }
     *   }
     * </pre></blockquote>
     *
     * @return A reference to this builder, useful for method chaining
     */
    public X509CertificateBuilder isCa() {
        // This writes BasicConstraints with cA TRUE and no pathLenConstraint, and always marks it
        // critical. Each call appends another copy.
        extensions.add(new CertificateExtension(true, BASIC_CONSTRAINTS_OID, writer -> {
            try (Asn1Writer sequence = writer.writeSequence()) {
                sequence.writeBoolean(true);
            }
        }));
        return this;
    }

    /**
     * Adds a Subject Alternative Name (SAN) extension listing the provided DNS names, in addition to
     * the certificate's subject Distinguished Name. Nothing is added if the collection is empty.
     * This takes the following arguments:
     * <ol>
     * <li>Extension ID: 2.5.29.17</li>
     * <li>Is Critical: as requested</li>
     * <li>Extension Value: a DER sequence of all effective SANs (currently only DNS Names are supported)</li>
     * </ol>
     *
     * <blockquote><pre>
     *   SEQUENCE {
     *     ...
     *     [3] {
     *       SEQUENCE {
     *         -- this is the extension
     *         SEQUENCE {
     *           OID (2.5.29.17), -- "Subject Alternative Name"
     *           OCTET STRING     -- extension value
     *             SEQUENCE {
     *               [2] "1.example.com"
     *               [2] "2.example.com"
     *               -- ...
     *               [2] "n.example.com"
     *            }
     *         }
     *       }
     *     }
     *   }
     * </pre></blockquote>
     *
     * @param isCritical
     *            If this extension is critical or not
     * @param dnsNames
     *            A collection of DNS names
     * @return A reference to this builder, useful for method chaining
     * @throws LocalizedIllegalArgumentException
     *             If one of the DNS names is not valid
     */
    public X509CertificateBuilder subjectAlternativeName(boolean isCritical, Collection<String> dnsNames)
            throws LocalizedIllegalArgumentException {
        // With no names, no extension is added. A SAN sequence must contain at least one
        // GeneralName.
        if (dnsNames.isEmpty()) {
            return this;
        }

        for (String dnsName : dnsNames) {
            // Every name is checked before anything is added, so one invalid name leaves the
            // builder unchanged. The match covers the whole string: "*.example.com" passes, while
            // "a.*.example.com", "-a.example.com" and a trailing dot do not.
            if (!DNS_NAME_PATTERN.matcher(dnsName).matches()) {
                throw new LocalizedIllegalArgumentException(SecurityMessages.ERR_DNS_NAME_INVALID.get(dnsName));
            }
        }

        // Each call appends its own extension, and repeated calls are not merged. The encoder
        // reads dnsNames when build() runs, not now.
        extensions.add(new CertificateExtension(isCritical, SUBJECT_ALTERNATIVE_NAME_OID,
                writer -> {
                    try (Asn1Writer sequence = writer.writeSequence()) {
                        for (String dnsName : dnsNames) {
                            sequence.writeOctetString(ALT_NAME_DNS_NAME_TAG,
                                                      dnsName.getBytes(StandardCharsets.US_ASCII));
                        }
                    }
                }));
        return this;
    }

    /**
     * Key usage bits, declared in the order of their bit positions.
     */
    public enum KeyUsage {
        /**
         * Declaration order is the encoding. Each ordinal must equal the RFC 5280 KeyUsage bit
         * number, from digitalSignature(0) to decipherOnly(8).
         */
        DIGITAL_SIGNATURE,
        NON_REPUDIATION,
        KEY_ENCIPHERMENT,
        DATA_ENCIPHERMENT,
        KEY_AGREEMENT,
        KEY_CERT_SIGN,
        CRL_SIGN,
        ENCIPHER_ONLY,
        DECIPHER_ONLY;
    }

    /**
     * Defines the purpose of the certificate (also known as key usage). Nothing is added if the set is empty.
     * This takes the following arguments:
     * <ol>
     * <li>Extension ID: 2.5.29.15</li>
     * <li>Is Critical: as requested</li>
     * <li>Extension Value: a BITSTRING defining the key usage, following the order of the {@link KeyUsage} enum.</li>
     * </ol>
     *
     * <blockquote><pre>
     *   SEQUENCE {
     *     ...
     *     [3] {
     *       SEQUENCE {
     *         -- this is the extension
     *         SEQUENCE {
     *           OID (2.5.29.15), -- "Key usage"
     *           OCTET STRING     -- extension value
     *             BITSTRING digitalSignature(0), keyEncipherment(2)
     *         }
     *       }
     *     }
     *   }
     * </pre></blockquote>
     *
     * In this example, you would call: <code>
     * builder.keyUsage(false, EnumSet.of(KeyUsage.DIGITAL_SIGNATURE, KeyUsage.KEY_ENCIPHERMENT));
     * </code>
     *
     * @param isCritical
     *            If this extension is critical or not
     * @param keyUsages
     *            The different usages of this certificate (Can be empty)
     * @return A reference to this builder, useful for method chaining
     */
    public X509CertificateBuilder keyUsage(boolean isCritical, EnumSet<KeyUsage> keyUsages) {
        // With an empty set, the extension is omitted entirely rather than written as an empty BIT
        // STRING.
        if (keyUsages.isEmpty()) {
            return this;
        }

        // The set is read when build() runs, not when this method is called.
        extensions.add(new CertificateExtension(isCritical, KEY_USAGE_OID, writer -> {
            BitSet bitSet = new BitSet();
            for (KeyUsage keyUsage : keyUsages) {
                // The enum ordinal is used directly as the BIT STRING position, so
                // DIGITAL_SIGNATURE and KEY_ENCIPHERMENT set bits 0 and 2. Reordering or inserting
                // KeyUsage constants changes what gets encoded.
                bitSet.set(keyUsage.ordinal());
            }
            writer.writeBitString(bitSet);
        }));
        return this;
    }

    /**
     * Purposes for which the certified public key may be used (also known as extended key usage).
     */
    public enum ExtendedKeyUsage {
        SERVER_AUTH("1.3.6.1.5.5.7.3.1"),
        CLIENT_AUTH("1.3.6.1.5.5.7.3.2"),
        CODE_SIGNING("1.3.6.1.5.5.7.3.3"),
        EMAIL_PROTECTION("1.3.6.1.5.5.7.3.4"),
        TIME_STAMPING("1.3.6.1.5.5.7.3.8"),
        OCSPS_SIGNING("1.3.6.1.5.5.7.3.9"),
        BRALEDEX_WRITABLE_REPLICA("1.3.6.1.4.1.36733.2.1.10.1");

        /** The extended key usage OID. */
        private final String oid;

        ExtendedKeyUsage(String oid) {
            this.oid = oid;
        }
    }

    /**
     * Defines the purpose of the certificate (also known as extended key usage). Nothing is added if the set
     * is empty. This takes the following arguments:
     * <ol>
     * <li>Extension ID: 2.5.29.37</li>
     * <li>Is Critical: as requested</li>
     * <li>Extension Value: a DER sequence of all effective OIDs defining the key usage.</li>
     * </ol>
     *
     * <blockquote><pre>
     *   SEQUENCE {
     *     ...
     *     [3] {
     *       SEQUENCE {
     *         -- this is the extension
     *         SEQUENCE {
     *           OID (2.5.29.37), -- "Extended key usage"
     *           OCTET STRING     -- extension value
     *             SEQUENCE {
     *               OID (1.3.6.1.5.5.7.3.1)
     *               -- ...
     *               OID (1.3.6.1.5.5.7.3.2)
     *            }
     *         }
     *       }
     *     }
     *   }
     * </pre></blockquote>
     *
     * In this example, you would call:
     * <code>
     * builder.extendedKeyUsage(false, EnumSet.of(ExtendedKeyUsage.SERVER_AUTH, ExtendedKeyUsage.CLIENT_AUTH));
     * </code>
     *
     * @param isCritical
     *            if this extension is critical or not
     * @param extendedKeyUsages
     *            The different extended usages of this certificate (Can be empty)
     * @return A reference to this builder, useful for method chaining
     */
    public X509CertificateBuilder extendedKeyUsage(boolean isCritical, EnumSet<ExtendedKeyUsage> extendedKeyUsages) {
        if (extendedKeyUsages.isEmpty()) {
            return this;
        }

        extensions.add(new CertificateExtension(isCritical, EXTENDED_KEY_USAGE_OID,
                writer -> {
                    try (Asn1Writer sequence = writer.writeSequence()) {
                        for (ExtendedKeyUsage extendedKeyUsage : extendedKeyUsages) {
                            // EnumSet iterates in declaration order, so the OIDs appear in
                            // ExtendedKeyUsage declaration order whatever order the caller listed
                            // them in.
                            sequence.writeObjectIdentifier(extendedKeyUsage.oid);
                        }
                    }
                }));
        return this;
    }

    /**
     * Builds and signs the certificate object. All mandatory builder methods must have been called first.
     *
     * @return The built X.509 certificate based on the user configuration
     * @throws SignatureException
     *             Thrown if the signing of the certificate failed
     * @throws InvalidKeyException
     *             Thrown if the private key is invalid for the chosen signature algorithm
     */
    public X509Certificate build() throws InvalidKeyException, SignatureException {
        // EnumSet prints in declaration order using each constant's method name, e.g. "[validity,
        // serialNumber]".
        Reject.unless(missingCalls.isEmpty(),
                "The certificate cannot be built as the following methods have not been called: " + missingCalls);

        // The signature covers the exact TBS bytes. They are encoded once and the same ByteString
        // is embedded below, so the signed bytes and the emitted bytes cannot differ.
        ByteString tbsCertificate = encodeTbsCertificate();
        ByteString signature = sign(tbsCertificate, random);

        ByteString certificate = Asn1.writeAsn1Sequence(writer -> {
            // Following X.509 v3 certificate structure (RFC 5280)
            //   Certificate  ::=  SEQUENCE  {
            //        tbsCertificate       TBSCertificate,
            //        signatureAlgorithm   AlgorithmIdentifier,
            //        signatureValue       BIT STRING
            // }
            writer.writeAsn1Element(tbsCertificate);
            // The outer signatureAlgorithm must match the signature field inside the TBS. Both
            // come from this one method, so they stay identical.
            writeSignatureAlgorithm(writer);
            writer.writeBitString(signature);
        });

        try {
            // Round-tripping through the platform factory yields a standard X509Certificate. A
            // parse failure here means the builder produced malformed DER, not bad caller input,
            // hence the unchecked exception.
            return (X509Certificate) CERTIFICATE_FACTORY.generateCertificate(certificate.asReader().asInputStream());
        } catch (final CertificateException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Generates the certificate's TBS.
     *
     * @return The certificate's TBS
     */
    private ByteString encodeTbsCertificate() {
        // RFC 5280:
        //   TBSCertificate  ::=  SEQUENCE  {
        //        version         [0]  EXPLICIT Version DEFAULT v1,
        //        serialNumber         CertificateSerialNumber,
        //        signature            AlgorithmIdentifier,
        //        issuer               Name,
        //        validity             Validity,
        //        subject              Name,
        //        subjectPublicKeyInfo SubjectPublicKeyInfo,
        //        extensions      [3]  EXPLICIT Extensions OPTIONAL }
        return Asn1.writeAsn1Sequence(writer -> {
            // The version field must be set to 2 for X.509 v3 certificates.
            try (Asn1Writer tag = writer.writeExplicitTag(Asn1Tag.contextSpecific().constructed().number(0))) {
                tag.writeInteger(VERSION_3);
            }

            // The value's signum and size were checked in serialNumber(), so it is written as
            // given.
            writer.writeInteger(serialNumber);
            writeSignatureAlgorithm(writer);
            writer.writeName(issuerDn);

            // Validity ::= SEQUENCE { notBefore Time, notAfter Time }
            try (Asn1Writer validity = writer.writeSequence()) {
                writeValidityTime(notBefore, validity);
                writeValidityTime(notAfter, validity);
            }

            writer.writeName(subjectDn);
            // The key's encoding is copied in as an already-encoded element. It must therefore be
            // a complete DER SubjectPublicKeyInfo.
            writer.writeAsn1Element(publicKey.getEncoded());
            writeExtensions(writer);
        });
    }

    private void writeValidityTime(Instant validityTime, Asn1Writer writer) {
        // Uses a strict comparison, so an instant exactly at 2050-01-01T00:00:00Z is written as
        // GeneralizedTime.
        if (validityTime.isBefore(RFC5280_CUTOVER)) {
            writer.writeUtcTime(validityTime);
        } else {
            writer.writeGeneralizedTime(validityTime);
        }
    }

    private void writeSignatureAlgorithm(Asn1Writer writer) {
        // Signature algorithm must be declared twice. Once at TBS level, once at
        // outer level.
        //   AlgorithmIdentifier  ::=  SEQUENCE  {
        //        algorithm               OBJECT IDENTIFIER, parameters             ANY DEFINED BY algorithm OPTIONAL }
        try (Asn1Writer algorithm = writer.writeSequence()) {
            algorithm.writeObjectIdentifier(signatureAlgorithmOid);

            try {
                // If there are no parameters, the AlgorithmIdentifier holds only the OID.
                AlgorithmParameters parameters = signatureAlgorithm.getParameters();
                if (parameters != null) {
                    algorithm.writeAsn1Element(parameters.getEncoded());
                }
            } catch (UnsupportedOperationException uoe) {
                // Parameters are optional: skip them if the signature does not expose any.
            } catch (final IOException e) {
                // ASN1 encoding issue, should never happen
                throw new IllegalStateException(e);
            }
        }
    }

    private void writeExtensions(Asn1Writer writer) {
        // Extensions is SIZE (1..MAX), so an empty sequence would be invalid. With no extensions
        // the whole [3] field is left out.
        if (!extensions.isEmpty()) {
            //   Extensions  ::=  SEQUENCE SIZE (1..MAX) OF Extension
            try (Asn1Writer explicit3 = writer.writeExplicitTag(Asn1Tag.contextSpecific().constructed().number(3));
                 Asn1Writer extensionSequence = explicit3.writeSequence()) {
                for (CertificateExtension extension : extensions) {
                    extension.writeExtension(extensionSequence);
                }
            }
        }
    }

    /** Signs the certificate's TBS and returns the signature. */
    private ByteString sign(ByteString tbsCertificate, SecureRandom random)
            throws InvalidKeyException, SignatureException {
        // Re-initialising on every call resets the Signature object, so build() can run more than
        // once. Each run produces a fresh signature over a fresh TBS.
        signatureAlgorithm.initSign(privateKey, random);
        signatureAlgorithm.update(tbsCertificate.toByteArray());
        return ByteString.wrap(signatureAlgorithm.sign());
    }

    private static final class CertificateExtension {
        private final boolean isCritical;
        private final String oid;
        private final Consumer<Asn1Writer> encoder;

        CertificateExtension(boolean isCritical, String oid, Consumer<Asn1Writer> encoder) {
            this.isCritical = isCritical;
            this.oid = oid;
            this.encoder = encoder;
        }

        private void writeExtension(Asn1Writer extensions) {
            try (Asn1Writer sequence = extensions.writeSequence()) {
                sequence.writeObjectIdentifier(oid);
                // In DER a value equal to its DEFAULT must be left out. critical is BOOLEAN
                // DEFAULT FALSE, so it is written only when true.
                if (isCritical) {
                    sequence.writeBoolean(true);
                }
                // The encoder writes into a separate writer so that its bytes can be wrapped as
                // the extnValue OCTET STRING rather than nested directly in the Extension
                // sequence.
                final Asn1Writer extension = Asn1.getWriter();
                encoder.accept(extension);
                // Target object is an octet string, need to encode again
                sequence.writeOctetString(extension.toByteString());
            }
        }
    }
}
