package org.braledex.opendj.ldap;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A search filter, as defined in RFC 4511 section 4.5.1.7. A filter is created with one of
 * the static factories, one per choice of filter. Filters are immutable.
 */
public final class Filter {

    /** The choices of filter, each of which has its own factory. */
    public enum FilterType {
        /** All the sub-filters match. */
        AND,
        /** At least one of the sub-filters matches. */
        OR,
        /** The sub-filter does not match. */
        NOT,
        /** An attribute value is equal to the assertion value. */
        EQUALITY,
        /** An attribute value contains the substrings. */
        SUBSTRINGS,
        /** An attribute value is greater than or equal to the assertion value. */
        GREATER_OR_EQUAL,
        /** An attribute value is less than or equal to the assertion value. */
        LESS_OR_EQUAL,
        /** The attribute is present. */
        PRESENT,
        /** An attribute value is approximately equal to the assertion value. */
        APPROXIMATE,
        /** A value matches the assertion value with a matching rule. */
        EXTENSIBLE
    }

    private static final Filter OBJECT_CLASS_PRESENT = present("objectClass");

    private final FilterType filterType;
    private final List<Filter> subFilters;
    private final Filter notSubFilter;
    private final String attributeDescription;
    private final ByteString assertionValue;
    private final ByteString substringsInitial;
    private final List<ByteString> substringsAny;
    private final ByteString substringsFinal;
    private final String matchingRule;
    private final boolean dnAttributes;

    private Filter(final FilterType filterType, final List<Filter> subFilters, final Filter notSubFilter,
            final String attributeDescription, final ByteString assertionValue, final ByteString substringsInitial,
            final List<ByteString> substringsAny, final ByteString substringsFinal, final String matchingRule,
            final boolean dnAttributes) {
        this.filterType = filterType;
        this.subFilters = subFilters;
        this.notSubFilter = notSubFilter;
        this.attributeDescription = attributeDescription;
        this.assertionValue = assertionValue;
        this.substringsInitial = substringsInitial;
        this.substringsAny = substringsAny;
        this.substringsFinal = substringsFinal;
        this.matchingRule = matchingRule;
        this.dnAttributes = dnAttributes;
    }

    private static Filter assertion(final FilterType filterType, final String attributeDescription,
            final Object assertionValue) {
        return new Filter(filterType, null, null, attributeDescription, ByteString.valueOfObject(assertionValue),
                null, null, null, null, false);
    }

    /**
     * Returns an {@code and} filter, which matches when all the provided sub-filters match.
     *
     * @param subFilters
     *            The sub-filters.
     * @return The {@code and} filter.
     */
    public static Filter and(final Collection<Filter> subFilters) {
        return new Filter(FilterType.AND, List.copyOf(subFilters), null, null, null, null, null, null, null, false);
    }

    /**
     * Returns an {@code or} filter, which matches when at least one of the provided sub-filters
     * matches.
     *
     * @param subFilters
     *            The sub-filters.
     * @return The {@code or} filter.
     */
    public static Filter or(final Collection<Filter> subFilters) {
        return new Filter(FilterType.OR, List.copyOf(subFilters), null, null, null, null, null, null, null, false);
    }

    /**
     * Returns a {@code not} filter, which matches when the provided sub-filter does not match.
     *
     * @param subFilter
     *            The sub-filter.
     * @return The {@code not} filter.
     */
    public static Filter not(final Filter subFilter) {
        return new Filter(FilterType.NOT, null, subFilter, null, null, null, null, null, null, false);
    }

    /**
     * Returns an equality match filter. The assertion value is converted to bytes as
     * {@link ByteString#valueOfObject(Object)} does.
     *
     * @param attributeDescription
     *            The attribute description.
     * @param assertionValue
     *            The assertion value.
     * @return The equality match filter.
     */
    public static Filter equality(final String attributeDescription, final Object assertionValue) {
        return assertion(FilterType.EQUALITY, attributeDescription, assertionValue);
    }

    /**
     * Returns an approximate match filter. The assertion value is converted to bytes as
     * {@link ByteString#valueOfObject(Object)} does.
     *
     * @param attributeDescription
     *            The attribute description.
     * @param assertionValue
     *            The assertion value.
     * @return The approximate match filter.
     */
    public static Filter approximate(final String attributeDescription, final Object assertionValue) {
        return assertion(FilterType.APPROXIMATE, attributeDescription, assertionValue);
    }

    /**
     * Returns a greater or equal filter. The assertion value is converted to bytes as
     * {@link ByteString#valueOfObject(Object)} does.
     *
     * @param attributeDescription
     *            The attribute description.
     * @param assertionValue
     *            The assertion value.
     * @return The greater or equal filter.
     */
    public static Filter greaterOrEqual(final String attributeDescription, final Object assertionValue) {
        return assertion(FilterType.GREATER_OR_EQUAL, attributeDescription, assertionValue);
    }

    /**
     * Returns a less or equal filter. The assertion value is converted to bytes as
     * {@link ByteString#valueOfObject(Object)} does.
     *
     * @param attributeDescription
     *            The attribute description.
     * @param assertionValue
     *            The assertion value.
     * @return The less or equal filter.
     */
    public static Filter lessOrEqual(final String attributeDescription, final Object assertionValue) {
        return assertion(FilterType.LESS_OR_EQUAL, attributeDescription, assertionValue);
    }

    /**
     * Returns a presence filter, which matches entries having the provided attribute.
     *
     * @param attributeDescription
     *            The attribute description.
     * @return The presence filter.
     */
    public static Filter present(final String attributeDescription) {
        return new Filter(FilterType.PRESENT, null, null, attributeDescription, null, null, null, null, null, false);
    }

    /**
     * Returns the filter {@code (objectClass=*)}, which matches every entry.
     *
     * @return The filter {@code (objectClass=*)}.
     */
    public static Filter objectClassPresent() {
        return OBJECT_CLASS_PRESENT;
    }

    /**
     * Returns a substrings filter. The substrings are converted to bytes as
     * {@link ByteString#valueOfObject(Object)} does.
     *
     * @param attributeDescription
     *            The attribute description.
     * @param initialSubstring
     *            The initial substring, or {@code null} if there is none.
     * @param anySubstrings
     *            The substrings in the middle, in order; may be empty.
     * @param finalSubstring
     *            The final substring, or {@code null} if there is none.
     * @return The substrings filter.
     */
    public static Filter substrings(final String attributeDescription, final Object initialSubstring,
            final Collection<?> anySubstrings, final Object finalSubstring) {
        final List<ByteString> any = new ArrayList<>(anySubstrings.size());
        for (final Object substring : anySubstrings) {
            any.add(ByteString.valueOfObject(substring));
        }
        return new Filter(FilterType.SUBSTRINGS, null, null, attributeDescription,
                null, initialSubstring != null ? ByteString.valueOfObject(initialSubstring) : null,
                List.copyOf(any), finalSubstring != null ? ByteString.valueOfObject(finalSubstring) : null,
                null, false);
    }

    /**
     * Returns an extensible match filter. At least one of the matching rule and the attribute
     * description must be provided. The assertion value is converted to bytes as
     * {@link ByteString#valueOfObject(Object)} does.
     *
     * @param matchingRule
     *            The name or OID of the matching rule, or {@code null} to use the equality
     *            matching rule of the attribute.
     * @param attributeDescription
     *            The attribute description, or {@code null} to match any attribute which
     *            supports the matching rule.
     * @param assertionValue
     *            The assertion value.
     * @param dnAttributes
     *            Whether the attributes of the entry's DN are also matched.
     * @return The extensible match filter.
     */
    public static Filter extensible(final String matchingRule, final String attributeDescription,
            final Object assertionValue, final boolean dnAttributes) {
        return new Filter(FilterType.EXTENSIBLE, null, null, attributeDescription,
                ByteString.valueOfObject(assertionValue), null, null, null, matchingRule, dnAttributes);
    }

    /**
     * Returns the type of this filter.
     *
     * @return The type of this filter.
     */
    public FilterType getFilterType() {
        return filterType;
    }

    /**
     * Returns the sub-filters of this {@code and} or {@code or} filter.
     *
     * @return The sub-filters, or {@code null} if this is not an {@code and} or {@code or}
     *         filter.
     */
    public List<Filter> getSubFilters() {
        return subFilters;
    }

    /**
     * Returns the sub-filter of this {@code not} filter.
     *
     * @return The sub-filter, or {@code null} if this is not a {@code not} filter.
     */
    public Filter getNotSubFilter() {
        return notSubFilter;
    }

    /**
     * Returns the attribute description of this filter, options included.
     *
     * @return The attribute description, or {@code null} if this filter has none.
     */
    public String getAttributeDescription() {
        return attributeDescription;
    }

    /**
     * Returns the assertion value of this equality, approximate, ordering or extensible match
     * filter.
     *
     * @return The assertion value, or {@code null} if this filter has none.
     */
    public ByteString getAssertionValue() {
        return assertionValue;
    }

    /**
     * Returns the initial substring of this substrings filter.
     *
     * @return The initial substring, or {@code null} if there is none.
     */
    public ByteString getSubstringsInitial() {
        return substringsInitial;
    }

    /**
     * Returns the substrings in the middle of this substrings filter.
     *
     * @return The substrings in the middle, or {@code null} if this is not a substrings filter.
     */
    public List<ByteString> getSubstringsAny() {
        return substringsAny;
    }

    /**
     * Returns the final substring of this substrings filter.
     *
     * @return The final substring, or {@code null} if there is none.
     */
    public ByteString getSubstringsFinal() {
        return substringsFinal;
    }

    /**
     * Returns the matching rule of this extensible match filter.
     *
     * @return The name or OID of the matching rule, or {@code null} if there is none.
     */
    public String getExtensibleMatchingRule() {
        return matchingRule;
    }

    /**
     * Indicates whether this extensible match filter also matches the attributes of the
     * entry's DN.
     *
     * @return {@code true} if the attributes of the entry's DN are also matched.
     */
    public boolean isDnAttributes() {
        return dnAttributes;
    }

    /**
     * Returns the RFC 4515 string representation of this filter, in which assertion values are
     * escaped.
     *
     * @return The string representation of this filter.
     */
    @Override
    public String toString() {
        return toString(new StringBuilder()).toString();
    }

    private StringBuilder toString(final StringBuilder builder) {
        builder.append('(');
        switch (filterType) {
        case AND, OR -> {
            builder.append(filterType == FilterType.AND ? '&' : '|');
            for (final Filter subFilter : subFilters) {
                subFilter.toString(builder);
            }
        }
        case NOT -> notSubFilter.toString(builder.append('!'));
        case EQUALITY -> appendValue(builder.append(attributeDescription).append('='), assertionValue);
        case APPROXIMATE -> appendValue(builder.append(attributeDescription).append("~="), assertionValue);
        case GREATER_OR_EQUAL -> appendValue(builder.append(attributeDescription).append(">="), assertionValue);
        case LESS_OR_EQUAL -> appendValue(builder.append(attributeDescription).append("<="), assertionValue);
        case PRESENT -> builder.append(attributeDescription).append("=*");
        case SUBSTRINGS -> {
            builder.append(attributeDescription).append('=');
            appendValue(builder, substringsInitial);
            for (final ByteString substring : substringsAny) {
                appendValue(builder.append('*'), substring);
            }
            appendValue(builder.append('*'), substringsFinal);
        }
        case EXTENSIBLE -> {
            if (attributeDescription != null) {
                builder.append(attributeDescription);
            }
            if (dnAttributes) {
                builder.append(":dn");
            }
            if (matchingRule != null) {
                builder.append(':').append(matchingRule);
            }
            appendValue(builder.append(":="), assertionValue);
        }
        }
        return builder.append(')');
    }

    /** Appends the value, escaping the characters RFC 4515 forbids, and the non-ASCII bytes if it is not UTF-8. */
    private static void appendValue(final StringBuilder builder, final ByteString value) {
        if (value == null) {
            return;
        }
        final byte[] bytes = value.toByteArray();
        String text;
        try {
            text = UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
        } catch (final CharacterCodingException e) {
            text = null;
        }
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                final char c = text.charAt(i);
                if (c == '\0' || c == '(' || c == ')' || c == '*' || c == '\\') {
                    appendEscaped(builder, c);
                } else {
                    builder.append(c);
                }
            }
        } else {
            for (final byte b : bytes) {
                if (b <= 0 || b == '(' || b == ')' || b == '*' || b == '\\') {
                    appendEscaped(builder, b & 0xff);
                } else {
                    builder.append((char) b);
                }
            }
        }
    }

    private static void appendEscaped(final StringBuilder builder, final int b) {
        builder.append('\\').append(Character.forDigit(b >> 4, 16)).append(Character.forDigit(b & 0x0f, 16));
    }
}
