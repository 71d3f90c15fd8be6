package org.braledex.opendj.io;

import org.braledex.util.Reject;

/**
 * An ASN1 tag factory and utility. An ASN1 tag is composed of three main
 * parts: the tag class (universal, applicaton, context-specific or private),
 * the constructed flag (which indicates if the value holds more than one
 * element), and the tag number.
 * <p>
 * The <code>universal()</code>, <code>application()</code>,
 * <code>contextSpecific()</code>, and <code>privateTag()</code> methods can be
 * used to create ASN1 tags. Once the ASN1 tag class is specified, the
 * <code>constructed()</code> method can be used to indicate if the ASN1 tag is
 * constructed. Finally, the <code>number(int)</code> or
 * <code>numberMultiByte(long)</code> methods can be used to terminate the ASN1
 * tag and create a <code>byte</code> or <code>long</code> value respectively.
 * <p>
 * The following example illustrates how to generate an application specific,
 * constructed ASN1 tag with value 1:
 *
 * <pre>
 * <code>
 * Asn1Tag.application().constructed().number(1);
 * </code>
 * </pre>
 *
 * The resulting value can be used to write ASN1 elements, for example:
 *
 * <pre>
 * <code>
 * byte myTag = Asn1Tag.application().constructed().number(1);
 * asnWriter.writeOctetString(myTag, stringValue);
 * asnWriter.writeOctetString(myTag, stringValue2);
 * </code>
 * </pre>
 */
public final class Asn1Tag {

    /** UNIVERSAL Boolean. */
    public static final byte UNIVERSAL_BOOLEAN_TYPE = 0x01;

    /** UNIVERSAL Integer. */
    public static final byte UNIVERSAL_INTEGER_TYPE = 0x02;

    /** UNIVERSAL Bit string. */
    public static final byte UNIVERSAL_BIT_STRING_TYPE = 0x03;

    /** UNIVERSAL Octet string. */
    public static final byte UNIVERSAL_OCTET_STRING_TYPE = 0x04;

    /** UNIVERSAL Null. */
    public static final byte UNIVERSAL_NULL_TYPE = 0x05;

    /** UNIVERSAL Object identifier. */
    public static final byte UNIVERSAL_OBJECT_IDENTIFIER = 0x06;

    /** UNIVERSAL Enumerated. */
    public static final byte UNIVERSAL_ENUMERATED_TYPE = 0x0A;

    /** UNIVERSAL UTF8 String. */
    public static final byte UNIVERSAL_UTF8_STRING_TYPE = 0x0C;

    /** UNIVERSAL Printable String. */
    public static final byte UNIVERSAL_PRINTABLE_STRING_TYPE = 0x13;

    /** UNIVERSAL UTC Time. */
    public static final byte UNIVERSAL_UTC_TIME_TYPE = 0x17;

    /** UNIVERSAL Generalized Time. */
    public static final byte UNIVERSAL_GENERALIZED_TIME_TYPE = 0x18;

    /** UNIVERSAL Sequence and Sequence-of. */
    public static final byte UNIVERSAL_SEQUENCE_TYPE = 0x30;

    /** UNIVERSAL Set and Set-of. */
    public static final byte UNIVERSAL_SET_TYPE = 0x31;

    /** The class of an ASN.1 tag. */
    public static enum Class {

        /** Indicates that the ASN.1 element is universal. */
        UNIVERSAL(0x0L, "universal()"),

        /** Indicates that the ASN.1 element is application-specific. */
        APPLICATION(0x40L, "application()"),

        /** Indicates that the ASN.1 element is context-specific. */
        CONTEXT_SPECIFIC(0x80L, "contextSpecific()"),

        /** Indicates that the ASN.1 element is private. */
        PRIVATE(0xC0L, "private()");

        /**
         * Class bits are the top two bits of the identifier byte.
         */
        private final long mask;
        private final String description;

        private Class(final long mask, final String description) {
            this.mask = mask;
            this.description = description;
        }

        @Override
        public String toString() {
            return description;
        }

    };

    /**
     * Bit 0x20 of the identifier byte marks a constructed element.
     */
    private static final int CONSTRUCTED_MASK = 0x20;

    /**
     * Creates an Asn1Tag based on the provided byte value.
     *
     * @param tag
     *            The byte value
     */
    public static Asn1Tag valueOf(byte tag) {
        // Unsigned widening keeps, for example, (byte) 0xA0 as 0xA0. Sign extension would set
        // every high bit and the tag would decode as multi-byte.
        return new Asn1Tag(Byte.toUnsignedLong(tag));
    }

    /**
     * Creates an Asn1Tag based on the provided long value.
     *
     * @param tag
     *            The long value
     */
    public static Asn1Tag valueOf(long tag) {
        return new Asn1Tag(tag);
    }

    /** Returns the UNIVERSAL Asn1Tag class. */
    public static Asn1Tag universal() {
        return new Asn1Tag(Class.UNIVERSAL.mask);
    }

    /** Returns the APPLICATION Asn1Tag class. */
    public static Asn1Tag application() {
        return new Asn1Tag(Class.APPLICATION.mask);
    }

    /** Returns the CONTEXT_SPECIFIC Asn1Tag class. */
    public static Asn1Tag contextSpecific() {
        return new Asn1Tag(Class.CONTEXT_SPECIFIC.mask);
    }

    /** Returns the PRIVATE Asn1Tag class. */
    public static Asn1Tag privateTag() {
        return new Asn1Tag(Class.PRIVATE.mask);
    }

    private Asn1Tag(final long tag) {
        this.tag = tag;
    }

    /**
     * Marks this Asn1Tag as constructed.
     *
     * @return This Asn1Tag builder
     */
    public Asn1Tag constructed() {
        // Changes this instance in place. Each factory call creates a new instance, so builders
        // started separately never share this flag.
        tag |= CONSTRUCTED_MASK;
        return this;
    }

    /**
     * Constructs an Asn1Tag from a tag number given its tag class and
     * "constructed" status. This method will throw an exception if the provided
     * integer number is outside of the range 0 to 30.
     *
     * @param tagNumber
     *            The Tag number
     * @return The new Asn1Tag byte value
     * @throws IllegalArgumentException
     *             If the provided integer number is outside of the range 0 to
     *             30. Tag numbers greater than 30 require a multi-byte encoding
     */
    public byte number(final int tagNumber) {
        Reject.ifTrue(tagNumber < 0 || tagNumber > 30,
                      "Tag numbers greater than 30 require a multi-byte encoding");

        // The class mask, the constructed flag and a number of at most 30 all fit in one byte. The
        // cast keeps only that low byte.
        return (byte) (tag | tagNumber);
    }

    /**
     * Constructs an Asn1Tag from a tag number given its tag class and
     * "constructed" status. This method implements the multi-byte encoding
     * of tag numbers.
     */
    public long numberMultiByte(long tagNumber) {
        // 49 bits are seven 7-bit groups, which with the identifier byte fill all eight bytes of
        // the long.
        Reject.ifTrue(tagNumber < 0 || tagNumber >= 0x2000000000000L,
                      "Tag numbers greater than 49 bits are not supported");

        // The value 31 is left for the multi-byte path because five low bits all set (0x1F) mark
        // that form, so single-byte numbers stop at 30.
        if (tagNumber < 31L) {
            // Tag is small enough to fit as a variant of number(int).
            return tag | tagNumber;
        }

        // The least significant 7-bit group ends up in the highest byte and has no 0x80 bit, which
        // marks it as the last group.
        long tagNumberBits = tagNumber & 0x7FL;
        tagNumber >>>= 7;
        while (tagNumber != 0L) {
            // Each more significant group is pushed in below the earlier ones with 0x80 set, so
            // reading bytes from low to high gives the groups most significant first.
            tagNumberBits = (tagNumberBits << 8) | (tagNumber & 0x7FL) | 0x80L;
            tagNumber >>>= 7;
        }

        // The low byte is the identifier: class, constructed flag and 0x1F. For example,
        // context-specific 200 gives 0x48819F, whose bytes from low to high are 0x9F, 0x81, 0x48.
        return (tagNumberBits << 8) | tag | 0x1FL;
    }

    /**
     * Indicates if the Asn1Tag is constructed.
     *
     * @return {@code true} if the Asn1Tag is constructed, {@code false}
     *         otherwise.
     */
    public boolean isConstructed() {
        return ((tag & CONSTRUCTED_MASK) == CONSTRUCTED_MASK);
    }

    /**
     * Returns the Class type.
     *
     * @return The Class type
     */
    public Class getTagClass() {
        if ((tag & Class.PRIVATE.mask) == Class.PRIVATE.mask) {
            return Class.PRIVATE;
        }
        if ((tag & Class.CONTEXT_SPECIFIC.mask) != 0) {
            return Class.CONTEXT_SPECIFIC;
        }
        if ((tag & Class.APPLICATION.mask) != 0) {
            return Class.APPLICATION;
        }
        return Class.UNIVERSAL;
    }

    /**
     * Return the TAG number of this Asn1Tag.
     *
     * @return The TAG number of this Asn1Tag.
     */
    public long getTagNumber() {
        if (!isSingleByte()) {
            // This undoes numberMultiByte. For 0x48819F the groups are 0x01 and then 0x48, so the
            // number is (1 << 7) | 0x48 = 200.
            long remainingNumber = tag >>> 8;
            long number = remainingNumber & 0x7F;
            // Stops at the first byte without 0x80, so bytes above the last group are never read.
            while ((remainingNumber & 0x80) != 0) {
                remainingNumber >>>= 8;
                number = (number << 7) | (remainingNumber & 0x7F);
            }
            return number;
        } else {
            return tag & 0x1F;
        }
    }

    @Override
    public String toString() {
        String result = getTagClass().toString();
        if (isConstructed()) {
            result += ".constructed()";
        }
        // The text repeats the builder calls that would recreate this tag, for example
        // "application().constructed().number(1)".
        result += (isSingleByte() ? ".number(" : ".numberMultiByte(") + getTagNumber() + ')';
        return result;
    }

    /** All five low bits set marks the multi-byte tag number form. */
    private boolean isSingleByte() {
        return (tag & 0x1F) != 0x1F;
    }

    private long tag;

}
