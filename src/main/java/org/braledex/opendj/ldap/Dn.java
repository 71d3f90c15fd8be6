package org.braledex.opendj.ldap;

import static com.braledex.opendj.ldap.CoreMessages.ERR_DN_INVALID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.opendj.io.Asn1;
import org.braledex.opendj.io.Asn1Reader;

/**
 * A distinguished name (DN) in its RFC 4514 string form, for example {@code cn=Deployment key,o=BraleDex.com}. The
 * RDNs are held leaf first, as in the string form. DNs are equal when their normalized forms are: attribute types
 * and values are compared without case and without surplus spaces.
 */
public final class Dn implements Iterable<Rdn> {
    private static final Dn EMPTY_DN = new Dn(List.of());

    /** A name (descr) or a numeric OID. */
    private static final Pattern ATTRIBUTE_TYPE = Pattern.compile("[A-Za-z][A-Za-z0-9-]*|[0-9]+(\\.[0-9]+)*");

    /** Leaf RDN first. */
    private final List<Rdn> rdns;

    private Dn(final List<Rdn> rdns) {
        this.rdns = rdns;
    }

    /**
     * Returns the empty DN, the DN of the root DSE.
     *
     * @return The empty DN.
     */
    public static Dn emptyDn() {
        return EMPTY_DN;
    }

    /**
     * Parses the provided RFC 4514 string form of a DN. Unescaped spaces around the separators and around values are
     * ignored.
     *
     * @param dn
     *            The RFC 4514 string form of the DN.
     * @return The parsed DN.
     * @throws LocalizedIllegalArgumentException
     *             If {@code dn} is not a valid DN.
     */
    public static Dn valueOf(final String dn) {
        return new Parser(dn).parseDn();
    }

    /**
     * Returns the parent of this DN. The parent of a DN with a single RDN is the empty DN.
     *
     * @return The parent of this DN, or {@code null} if this DN is empty.
     */
    public Dn parent() {
        return parent(1);
    }

    /**
     * Returns the ancestor of this DN that is {@code index} levels up: this DN itself for 0, its parent for 1, and so
     * on.
     *
     * @param index
     *            The number of leaf RDNs to remove, not negative.
     * @return The ancestor of this DN, or {@code null} if {@code index} is greater than {@code size()}.
     */
    public Dn parent(final int index) {
        if (index == 0) {
            return this;
        } else if (index > rdns.size()) {
            return null;
        }
        return index == rdns.size() ? EMPTY_DN : new Dn(rdns.subList(index, rdns.size()));
    }

    /**
     * Returns the number of RDNs in this DN.
     *
     * @return The number of RDNs in this DN.
     */
    public int size() {
        return rdns.size();
    }

    /**
     * Returns {@code true} if this DN is the empty DN.
     *
     * @return {@code true} if this DN has no RDN.
     */
    public boolean isEmpty() {
        return rdns.isEmpty();
    }

    /**
     * Returns an iterator over the RDNs of this DN, leaf RDN first.
     *
     * @return An iterator over the RDNs of this DN, leaf RDN first.
     */
    @Override
    public Iterator<Rdn> iterator() {
        return rdns.iterator();
    }

    @Override
    public boolean equals(final Object obj) {
        return this == obj || obj instanceof Dn && rdns.equals(((Dn) obj).rdns);
    }

    @Override
    public int hashCode() {
        return rdns.hashCode();
    }

    /**
     * Returns the RFC 4514 string form of this DN, with the values escaped. {@link #valueOf(String)} parses it back to
     * an equal DN.
     *
     * @return The RFC 4514 string form of this DN.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        for (final Rdn rdn : rdns) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(rdn);
        }
        return builder.toString();
    }

    /** Parses the RFC 4514 string form of a DN. */
    private static final class Parser {
        private final String dn;
        private int position;

        private Parser(final String dn) {
            this.dn = dn;
        }

        private Dn parseDn() {
            skipSpaces();
            if (position == dn.length()) {
                return EMPTY_DN;
            }
            final List<Rdn> rdns = new ArrayList<>();
            rdns.add(parseRdn());
            // Each RDN stops at the ',' before the next one, or at the end.
            while (position < dn.length()) {
                position++;
                rdns.add(parseRdn());
            }
            return new Dn(List.copyOf(rdns));
        }

        /** Parses an RDN and stops at the ',' which ends it, or at the end. */
        private Rdn parseRdn() {
            final List<String> types = new ArrayList<>();
            final List<String> values = new ArrayList<>();
            while (true) {
                skipSpaces();
                final int typeStart = position;
                while (position < dn.length() && dn.charAt(position) != '=' && dn.charAt(position) != ' ') {
                    position++;
                }
                final String type = dn.substring(typeStart, position);
                skipSpaces();
                if (!ATTRIBUTE_TYPE.matcher(type).matches() || position == dn.length() || dn.charAt(position) != '=') {
                    throw invalidDn(dn);
                }
                position++;
                types.add(type);
                values.add(parseValue());
                if (position == dn.length() || dn.charAt(position) != '+') {
                    return new Rdn(types, values);
                }
                position++;
            }
        }

        /**
         * Parses a value and stops at the next unescaped ',' or '+', or at the end. Unescaped leading and trailing
         * spaces are dropped, and {@code \xx} escapes are UTF-8 bytes.
         */
        private String parseValue() {
            skipSpaces();
            if (position < dn.length() && dn.charAt(position) == '#') {
                return parseHexValue();
            }
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int significantLength = 0;
            while (position < dn.length() && dn.charAt(position) != ',' && dn.charAt(position) != '+') {
                final char c = dn.charAt(position);
                if (c == '\\') {
                    position++;
                    final int high = position < dn.length() ? Character.digit(dn.charAt(position), 16) : -1;
                    if (high >= 0) {
                        final int low = position + 1 < dn.length() ? Character.digit(dn.charAt(position + 1), 16) : -1;
                        if (low < 0) {
                            throw invalidDn(dn);
                        }
                        bytes.write(high << 4 | low);
                        position += 2;
                    } else {
                        appendCodePoint(bytes);
                    }
                    significantLength = bytes.size();
                } else {
                    appendCodePoint(bytes);
                    if (c != ' ') {
                        significantLength = bytes.size();
                    }
                }
            }
            try {
                return StandardCharsets.UTF_8.newDecoder()
                                             .decode(ByteBuffer.wrap(bytes.toByteArray(), 0, significantLength))
                                             .toString();
            } catch (final CharacterCodingException e) {
                throw invalidDn(dn);
            }
        }

        /**
         * Parses a {@code #hexstring} value, the BER encoding of one element whose content is the value, and stops at
         * the next ',' or '+', or at the end.
         */
        private String parseHexValue() {
            final int start = ++position;
            while (position < dn.length() && HexFormat.isHexDigit(dn.charAt(position))) {
                position++;
            }
            final int end = position;
            skipSpaces();
            if (end > start && (position == dn.length() || dn.charAt(position) == ',' || dn.charAt(position) == '+')) {
                try (Asn1Reader reader = Asn1.getReader(HexFormat.of().parseHex(dn, start, end))) {
                    final String value = reader.readOctetStringAsString();
                    if (!reader.hasNextElement()) {
                        return value;
                    }
                } catch (final IOException | IllegalArgumentException e) {
                    // An odd number of digits, or not exactly one BER element.
                }
            }
            throw invalidDn(dn);
        }

        /** Appends the UTF-8 bytes of the character at the position, which must exist, and moves past it. */
        private void appendCodePoint(final ByteArrayOutputStream bytes) {
            if (position == dn.length()) {
                throw invalidDn(dn);
            }
            final int codePoint = dn.codePointAt(position);
            bytes.writeBytes(Character.toString(codePoint).getBytes(StandardCharsets.UTF_8));
            position += Character.charCount(codePoint);
        }

        private void skipSpaces() {
            while (position < dn.length() && dn.charAt(position) == ' ') {
                position++;
            }
        }
    }

    private static LocalizedIllegalArgumentException invalidDn(final String dn) {
        return new LocalizedIllegalArgumentException(ERR_DN_INVALID.get(dn));
    }
}
