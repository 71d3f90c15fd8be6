package org.braledex.opendj.ldap;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * A relative distinguished name (RDN): one or more attribute type and value pairs. RDNs are compared on their
 * normalized form, in which attribute types and values are compared without case and without surplus spaces, and the
 * order of the pairs does not matter.
 */
public final class Rdn {
    private final String[] types;
    private final String[] values;
    private String normalized;

    Rdn(final List<String> types, final List<String> values) {
        this.types = types.toArray(new String[0]);
        this.values = values.toArray(new String[0]);
    }

    /**
     * Returns the number of attribute type and value pairs in this RDN.
     *
     * @return The number of attribute type and value pairs in this RDN.
     */
    public int size() {
        return types.length;
    }

    /**
     * Returns the attribute type of the pair at the specified index, as it was written.
     *
     * @param index
     *            The index of the pair.
     * @return The attribute type name or numeric OID.
     */
    public String getAttributeType(final int index) {
        return types[index];
    }

    /**
     * Returns the unescaped attribute value of the pair at the specified index.
     *
     * @param index
     *            The index of the pair.
     * @return The unescaped attribute value.
     */
    public String getAttributeValue(final int index) {
        return values[index];
    }

    @Override
    public boolean equals(final Object obj) {
        return this == obj || obj instanceof Rdn && toNormalizedString().equals(((Rdn) obj).toNormalizedString());
    }

    @Override
    public int hashCode() {
        return toNormalizedString().hashCode();
    }

    /**
     * Returns the RFC 4514 string form of this RDN, with the values escaped.
     *
     * @return The RFC 4514 string form of this RDN.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < types.length; i++) {
            if (i > 0) {
                builder.append('+');
            }
            builder.append(types[i]).append('=');
            escapeValue(values[i], builder);
        }
        return builder.toString();
    }

    private String toNormalizedString() {
        if (normalized == null) {
            final String[] pairs = new String[types.length];
            for (int i = 0; i < types.length; i++) {
                final StringBuilder builder = new StringBuilder(types[i].toLowerCase(Locale.ROOT)).append('=');
                escapeValue(values[i].strip().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT), builder);
                pairs[i] = builder.toString();
            }
            // Multi-valued RDNs are equal whatever the order of their pairs.
            Arrays.sort(pairs);
            normalized = String.join("+", pairs);
        }
        return normalized;
    }

    private static void escapeValue(final String value, final StringBuilder builder) {
        for (int i = 0; i < value.length(); i++) {
            final char c = value.charAt(i);
            if (c == '\0') {
                builder.append("\\00");
                continue;
            }
            if ("\"+,;<>\\".indexOf(c) >= 0
                    || (i == 0 && (c == ' ' || c == '#'))
                    || (i == value.length() - 1 && c == ' ')) {
                builder.append('\\');
            }
            builder.append(c);
        }
    }
}
