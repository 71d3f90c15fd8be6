/*
 * Converts between LDAP and JSON forms of two things: distinguished names and search filters. A DN
 * becomes a slash-separated resource path of percent-encoded RDNs in reverse order, and such a
 * path is decoded and rebuilt into a DN with dnFromJson. LDAP filters are mapped recursively onto
 * query filters, taking assertion values through the JSON form of each attribute's matching-rule
 * syntax. The way back parses a query-filter string and walks it with a visitor that passes the
 * schema along to every node. The static state is limited to the safe-character set, the path
 * splitter, the parser and the visitor, none of which is changed after class initialization.
 */
package com.braledex.opendj.util;

import com.braledex.opendj.ldap.CoreMessages;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.braledex.i18n.LocalizedIllegalArgumentException;
import org.braledex.json.JsonPointer;
import org.braledex.opendj.ldap.AttributeDescription;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Filter;
import org.braledex.opendj.ldap.Rdn;
import org.braledex.opendj.ldap.schema.AttributeType;
import org.braledex.opendj.ldap.schema.MatchingRule;
import org.braledex.opendj.ldap.schema.Schema;
import org.braledex.util.query.QueryFilter;
import org.braledex.util.query.QueryFilterParser;
import org.braledex.util.query.QueryFilterVisitor;

/**
 * Helpers for converting DN and filters between the LDAP and JSON representations.
 */
public final class JsonUtils {
    /**
     * Marks the ASCII code points that may appear unescaped in a path element. BitSet.get returns
     * false for any unset index, so characters above 127 always count as unsafe without extra
     * range checks.
     */
    private static final BitSet SAFE_URL_PCHAR_CHARS = new BitSet(128);
    // Build BitSet with alphanumerics, unreserved, sub-delims, ':' and '@'
    static {
        // Punctuation allowed in a path element; '/', '%', '?', '#' and space are not in the set,
        // so they are always escaped.
        for (char c : "-._~!$&'()*+,;=:@".toCharArray()) {
            SAFE_URL_PCHAR_CHARS.set(c);
        }
        // BitSet.set(from, to) excludes the upper bound, hence the "+ 1" to include '9', 'z' and
        // 'Z'.
        SAFE_URL_PCHAR_CHARS.set('0', '9' + 1);
        SAFE_URL_PCHAR_CHARS.set('a', 'z' + 1);
        SAFE_URL_PCHAR_CHARS.set('A', 'Z' + 1);
    }

    /**
     * Encode string to be safe to use as a single path element in url.
     *
     * @param s the string to encode
     * @return the encoded string
     */
    public static String urlEncodePathElement(String s) {
        // Because '/' is unsafe, an encoded element can never introduce a path separator of its
        // own.
        return urlEncode(s, SAFE_URL_PCHAR_CHARS);
    }

    /**
     * Encode string using a bit set to define safe characters.
     *
     * @param s the string to encode
     * @param safeChars the set defining safe characters
     * @return the encoded string
     */
    private static String urlEncode(String s, BitSet safeChars) {
        // Scans first so that strings with no unsafe character, such as "cn=foo" ('=' is a
        // sub-delim), are returned as the same instance without building anything.
        final int size = s.length();
        for (int i = 0; i < size; i++) {
            if (!safeChars.get(s.charAt(i))) {
                // One char out of the safe chars set, encode whole string.
                return urlEncode0(s, safeChars);
            }
        }
        return s;
    }

    /** Encode string using the provided safe chars bit set. */
    private static String urlEncode0(final String s, final BitSet safeChars) {
        // Works on UTF-8 bytes, not chars, so a non-ASCII character such as 'é' (bytes C3 A9)
        // becomes two escapes, matching how urlDecode0 regroups consecutive escapes.
        final byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
        // The extra 16 slots leave some room for the growth caused by "%xx" escapes before the
        // builder has to resize.
        final StringBuilder builder = new StringBuilder(utf8.length + 16);
        for (byte b : utf8) {
            // Java bytes are signed, so 0xC3 would be -61; converting to 0..255 keeps the BitSet
            // lookup from receiving a negative index, which BitSet.get rejects with an exception.
            int octet = Byte.toUnsignedInt(b);
            if (safeChars.get(octet)) {
                builder.append((char) octet);
            } else {
                // Each unsafe byte becomes '%' followed by StaticUtils.byteToHex of that byte, and
                // safe bytes are copied as single ASCII chars.
                builder.append('%');
                builder.append(StaticUtils.byteToHex(b));
            }
        }
        return builder.toString();
    }

    /** Decode url encoded string. */
    private static String urlDecode(final String s) {
        // Like urlEncode, returns the input itself when there is no '%' at all.
        final int size = s.length();
        for (int i = 0; i < size; i++) {
            if (isUrlEscapeChar(s.charAt(i))) {
                // Found a percent encoding.
                return urlDecode0(s);
            }
        }
        return s;
    }

    /**
     * A single place for the escape-character test, shared by the fast-path scan and the decoding
     * loop.
     */
    private static boolean isUrlEscapeChar(final char c) {
        return c == '%';
    }

    /** Decode url encoded string. */
    private static String urlDecode0(final String s) {
        // Decoding never lengthens the text, so the input length is enough capacity.
        final StringBuilder builder = new StringBuilder(s.length());
        final int size = s.length();
        // Reusable buffer for decoding UTF-8 characters
        final byte[] buffer = new byte[size / 3];
        int i = 0;
        // Plain characters are copied one by one; at a '%' the inner loop takes over.
        while (i < size) {
            final char c = s.charAt(i);
            if (!isUrlEscapeChar(c)) {
                builder.append(c);
                i++;
                continue;
            }
            // Handle one or more encoded characters (which may decode to multiple UTF-8 bytes)
            int bufferPos = 0;
            // Consecutive escapes are collected into the buffer before decoding, so a multi-byte
            // UTF-8 sequence such as "%C3%A9" is turned into one character rather than two broken
            // ones.
            while (i < size && isUrlEscapeChar(s.charAt(i))) {
                // Needs two characters after the '%': for "%4" (size 2) at i = 0, i + 2 = 2 is not
                // below 2, so it throws; "%41" (size 3) passes.
                if (i + 2 >= size) {
                    throw new IllegalArgumentException("Path contains an incomplete percent encoding");
                }
                final String hexPair = s.substring(i + 1, i + 3);
                try {
                    // Integer.parseInt accepts a leading sign, so a pair such as "-F" parses to
                    // -15 rather than failing, which the next check rejects.
                    final int octet = Integer.parseInt(hexPair, 16);
                    if (octet < 0) {
                        throw new IllegalArgumentException("Path contains an invalid percent encoding '" + hexPair + "'");
                    }
                    buffer[bufferPos++] = (byte) octet;
                    i += 3; // Advance past this escape sequence
                } catch (NumberFormatException e) {
                    // Non-hex pairs such as "%zz" surface as IllegalArgumentException rather than
                    // NumberFormatException.
                    throw new IllegalArgumentException("Path contains an invalid percent encoding '" + hexPair + "'");
                }
            }
            // bufferPos restarts at 0 for each run, so the buffer is reused and only the bytes of
            // the current run are decoded.
            builder.append(new String(buffer, 0, bufferPos, StandardCharsets.UTF_8));
        }
        return builder.toString();
    }

    /**
     * Convert a LDAP DN to a JSON resource path.
     *
     * @param dn the LDAP DN
     * @return the corresponding JSON resource path
     */
    public static String dnToJson(final Dn dn) {
        // Resource paths are reversed DNs.

        // Gather elements and reverse them
        final Rdn[] rdns = new Rdn[dn.size()];
        // Filled from the end, so the first RDN the Dn yields lands in the last slot and the path
        // lists RDNs in the reverse of iteration order.
        int i = rdns.length;
        for (Rdn rdn : dn) {
            rdns[--i] = rdn;
        }

        // Build path from each rdn
        final StringBuilder builder = new StringBuilder(rdns.length * 15);
        for (Rdn rdn : rdns) {
            // Separators go only between elements, so the path has no leading or trailing '/' and
            // an empty DN yields "".
            if (!builder.isEmpty()) {
                builder.append('/');
            }
            // Each RDN is encoded on its own, so a '/' or '%' inside an attribute value is escaped
            // and cannot be read as a separator on the way back.
            builder.append(urlEncodePathElement(rdn.toString()));
        }
        return builder.toString();
    }

    /**
     * Convert a JSON path to a LDAP DN.
     *
     * @param resourcePath the JSON path
     * @param schema the LDAP schema
     * @return the corresponding LDAP DN
     */
    public static Dn dnFromJson(String resourcePath, Schema schema) {
        // Resource paths are reversed DNs.
        final String[] elements = PATH_SPLITTER.split(resourcePath, -1);
        // The split uses limit -1, which keeps trailing empty strings; for "/dc=c/ou=b/" the
        // elements are ["", "dc=c", "ou=b", ""], so start is 1 and end is 3.
        final int sz = elements.length;
        final int startIndex = elements[0].isEmpty() ? 1 : 0; // Ignore leading '/'
        // The sz > 1 guard keeps "" (a single empty element) from giving an end before the start;
        // both "" and "/" yield the empty DN.
        final int endIndex = sz > 1 && elements[sz - 1].isEmpty() ? sz - 1 : sz; // Ignore trailing '/'
        Dn dn = Dn.emptyDn();
        for (int i = startIndex; i < endIndex; i++) {
            // Each element becomes a child of the DN built so far, so the first path element is
            // the topmost RDN, undoing the reversal done by dnToJson.
            dn = dn.child(Rdn.valueOf(urlDecode(elements[i]), schema));
        }
        return dn;
    }

    /**
     * Only read when dnFromJson runs, after class initialization, so its place after that method
     * does not matter.
     */
    private static final Pattern PATH_SPLITTER = Pattern.compile("/");

    /**
     * Converts a LDAP filter to a JSON query filter.
     *
     * @param ldapFilter The LDAP filter to convert.
     * @param schema     The LDAP schema to use.
     * @return The corresponding JSON query filter.
     */
    public static QueryFilter<JsonPointer> filterToJson(final Filter ldapFilter, final Schema schema) {
        // Assertion values are turned into JSON through the assertion syntax of the matching rule
        // that fits the operator: equality for EQUALITY, approximate for APPROXIMATE, and ordering
        // for both range comparisons.
        return switch (ldapFilter.getFilterType()) {
            case EQUALITY -> QueryFilter.equalTo(
                ptrOf(ldapFilter),
                attributeTypeOf(ldapFilter, schema)
                    .getEqualityMatchingRule()
                    .getAssertionSyntax()
                    .toJson(ldapFilter.getAssertionValue()));
            case APPROXIMATE -> QueryFilter.extendedMatch(
                ptrOf(ldapFilter),
                "approx",
                attributeTypeOf(ldapFilter, schema)
                    .getApproximateMatchingRule()
                    .getAssertionSyntax()
                    .toJson(ldapFilter.getAssertionValue()));
            case GREATER_OR_EQUAL -> QueryFilter.greaterThanOrEqualTo(
                ptrOf(ldapFilter),
                attributeTypeOf(ldapFilter, schema)
                    .getOrderingMatchingRule()
                    .getAssertionSyntax()
                    .toJson(ldapFilter.getAssertionValue()));
            case LESS_OR_EQUAL -> QueryFilter.lessThanOrEqualTo(
                ptrOf(ldapFilter),
                attributeTypeOf(ldapFilter, schema)
                    .getOrderingMatchingRule()
                    .getAssertionSyntax()
                    .toJson(ldapFilter.getAssertionValue()));
            case PRESENT -> QueryFilter.present(ptrOf(ldapFilter));
            // Each substring component becomes its own sub-filter, with the initial part as
            // startsWith and each middle part as contains, and all of them are combined with and;
            // absent parts add nothing.
            case SUBSTRINGS -> {
                final List<QueryFilter<JsonPointer>> subFilters = new ArrayList<>();
                final ByteString initial = ldapFilter.getSubstringsInitial();
                if (initial != null) {
                    subFilters.add(QueryFilter.startsWith(ptrOf(ldapFilter), initial.toString()));
                }
                for (ByteString any : ldapFilter.getSubstringsAny()) {
                    subFilters.add(QueryFilter.contains(ptrOf(ldapFilter), any.toString()));
                }
                final ByteString last = ldapFilter.getSubstringsFinal();
                if (last != null) {
                    subFilters.add(QueryFilter.startsWith(ptrOf(ldapFilter), last.toString()));
                }
                yield QueryFilter.and(subFilters);
            }
            // The matching rule is found by its name in the schema, and its assertion syntax
            // converts the value; the rule name is kept as the extended-match operator.
            case EXTENSIBLE -> {
                final String matchingRule = ldapFilter.getExtensibleMatchingRule();
                yield QueryFilter.extendedMatch(
                    ptrOf(ldapFilter),
                    matchingRule,
                    schema.getMatchingRule(matchingRule)
                        .getAssertionSyntax()
                        .toJson(ldapFilter.getAssertionValue()));
            }
            // AND, OR and NOT recurse with the same schema, so nested filters convert depth-first.
            case AND -> QueryFilter.and(ldapFilter.getSubFilters().stream().map(m -> filterToJson(m, schema))
                    .collect(Collectors.toList()));
            case OR -> QueryFilter.or(ldapFilter.getSubFilters().stream().map(m -> filterToJson(m, schema))
                    .collect(Collectors.toList()));
            case NOT -> QueryFilter.not(filterToJson(ldapFilter.getNotSubFilter(), schema));
            // Any filter type not listed above converts to a filter that matches nothing.
            default -> QueryFilter.alwaysFalse();
        };
    }

    /**
     * Parses the filter's attribute description against the schema; the attribute type's matching
     * rules decide how the assertion value is written as JSON.
     */
    private static AttributeType attributeTypeOf(final Filter filter, final Schema schema) {
        return AttributeDescription.valueOf(filter.getAttributeDescription(), schema).getAttributeType();
    }

    /**
     * The JSON field pointer is built straight from the attribute description string, without the
     * _id/_rev mapping used in the other direction.
     */
    private static JsonPointer ptrOf(final Filter filter) {
        return JsonPointer.ptr(filter.getAttributeDescription());
    }

    /**
     * Converts a JSON query filter to a LDAP filter.
     *
     * @param queryFilter The JSON query filter to convert.
     * @param schema      The LDAP schema to use.
     * @return The corresponding LDAP filter.
     */
    public static Filter filterFromJson(final String queryFilter, final Schema schema) {
        // Parses the string into a query filter first, then converts it with the shared visitor.
        return filterFromJson(QUERY_FILTER_PARSER.valueOf(queryFilter), schema);
    }

    /**
     * Converts a JSON query filter to a LDAP filter.
     *
     * @param queryFilter The JSON query filter to convert.
     * @param schema      The LDAP schema to use.
     * @return The corresponding LDAP filter.
     */
    public static Filter filterFromJson(final QueryFilter<JsonPointer> queryFilter, final Schema schema) {
        // The schema travels as the visitor's parameter, so the same stateless visitor instance
        // serves every call.
        return queryFilter.accept(QUERY_FILTER_ENCODER, schema);
    }

    /**
     * Turns each field reference in a query-filter string into a JsonPointer.
     */
    private static final QueryFilterParser<JsonPointer> QUERY_FILTER_PARSER = new QueryFilterParser<>() {
        @Override
        protected JsonPointer parseField(final String s) {
            return new JsonPointer(s);
        }
    };

    /**
     * Pointers with one segment map onto the plain LDAP filter for that attribute. Deeper pointers
     * become an extensible match on the first segment that carries the rest of the query, rebuilt
     * on field.relativePointer(); for "/address/street eq 'x'" the LDAP attribute is "address".
     */
    private static final QueryFilterVisitor<Filter, Schema, JsonPointer> QUERY_FILTER_ENCODER =
        new QueryFilterVisitor<Filter, Schema, JsonPointer>() {
            @Override
            public Filter visitAndFilter(final Schema schema, final List<QueryFilter<JsonPointer>> subFilters) {
                return Filter.and(subFilters.stream().map(f -> f.accept(this, schema)).collect(Collectors.toList()));
            }

            @Override
            public Filter visitBooleanLiteralFilter(final Schema schema, final boolean value) {
                return value ? Filter.alwaysTrue() : Filter.alwaysFalse();
            }

            @Override
            public Filter visitContainsFilter(final Schema schema, final JsonPointer field, final Object assertion) {
                // A contains assertion becomes a substrings filter with only a middle component,
                // the assertion taken as text through String.valueOf.
                if (field.size() == 1) {
                    final String ad = attributeDescriptionFromJson(field.get(0));
                    return Filter.substrings(ad, null, List.of(String.valueOf(assertion)), null);
                }
                final QueryFilter<JsonPointer> queryFilter = QueryFilter.contains(field.relativePointer(), assertion);
                return extensibleFilterWithJsonQueryAssertion(field, queryFilter);
            }

            @Override
            public Filter visitEqualsFilter(final Schema schema, final JsonPointer field, final Object assertion) {
                if (field.size() == 1) {
                    final String ad = attributeDescriptionFromJson(field.get(0));
                    // Uses the equality rule's syntax to turn the JSON value into LDAP assertion
                    // bytes; conversion errors are reported by encodeAssertion.
                    final ByteString ldapAssertion = encodeAssertion(ad, AttributeType::getEqualityMatchingRule, assertion, schema);
                    return Filter.equality(ad, ldapAssertion);
                }
                final QueryFilter<JsonPointer> queryFilter = QueryFilter.equalTo(field.relativePointer(), assertion);
                return extensibleFilterWithJsonQueryAssertion(field, queryFilter);
            }

            @Override
            public Filter visitExtendedMatchFilter(
                final Schema schema, final JsonPointer field, final String operator, final Object assertion) {
                // Only the first pointer segment is used, and the matching rule named by the
                // operator encodes the value whatever the attribute's own rules are.
                final String ad = attributeDescriptionFromJson(field.get(0));
                final MatchingRule matchingRule = schema.getMatchingRule(operator);
                final ByteString ldapAssertion = encodeAssertion(ad, at -> matchingRule, assertion, schema);
                return Filter.extensible(operator, ad, ldapAssertion, false);
            }

            @Override
            public Filter visitGreaterThanFilter(final Schema schema, final JsonPointer field, final Object assertion) {
                if (field.size() == 1) {
                    final String ad = attributeDescriptionFromJson(field.get(0));
                    // Range comparisons all encode through the attribute's ordering matching rule.
                    final ByteString ldapAssertion = encodeAssertion(ad, AttributeType::getOrderingMatchingRule, assertion, schema);
                    return Filter.greaterThan(ad, ldapAssertion);
                }
                final QueryFilter<JsonPointer> queryFilter = QueryFilter.greaterThan(field.relativePointer(), assertion);
                return extensibleFilterWithJsonQueryAssertion(field, queryFilter);
            }

            @Override
            public Filter visitGreaterThanOrEqualToFilter(final Schema schema, final JsonPointer field, final Object assertion) {
                if (field.size() == 1) {
                    final String ad = attributeDescriptionFromJson(field.get(0));
                    final ByteString ldapAssertion = encodeAssertion(ad, AttributeType::getOrderingMatchingRule, assertion, schema);
                    return Filter.greaterOrEqual(ad, ldapAssertion);
                }
                final QueryFilter<JsonPointer> queryFilter =
                    QueryFilter.greaterThanOrEqualTo(field.relativePointer(), assertion);
                return extensibleFilterWithJsonQueryAssertion(field, queryFilter);
            }

            @Override
            public Filter visitLessThanFilter(final Schema schema, final JsonPointer field, final Object assertion) {
                if (field.size() == 1) {
                    final String ad = attributeDescriptionFromJson(field.get(0));
                    final ByteString ldapAssertion = encodeAssertion(ad, AttributeType::getOrderingMatchingRule, assertion, schema);
                    return Filter.lessThan(ad, ldapAssertion);
                }
                final QueryFilter<JsonPointer> queryFilter = QueryFilter.lessThan(field.relativePointer(), assertion);
                return extensibleFilterWithJsonQueryAssertion(field, queryFilter);
            }

            @Override
            public Filter visitLessThanOrEqualToFilter(final Schema schema, final JsonPointer field, final Object assertion) {
                if (field.size() == 1) {
                    final String ad = attributeDescriptionFromJson(field.get(0));
                    final ByteString ldapAssertion = encodeAssertion(ad, AttributeType::getOrderingMatchingRule, assertion, schema);
                    return Filter.lessOrEqual(ad, ldapAssertion);
                }
                final QueryFilter<JsonPointer> queryFilter =
                    QueryFilter.lessThanOrEqualTo(field.relativePointer(), assertion);
                return extensibleFilterWithJsonQueryAssertion(field, queryFilter);
            }

            @Override
            public Filter visitNotFilter(final Schema schema, final QueryFilter<JsonPointer> subFilter) {
                // Recurses through this same visitor, keeping the schema.
                return Filter.not(subFilter.accept(this, schema));
            }

            @Override
            public Filter visitOrFilter(final Schema schema, final List<QueryFilter<JsonPointer>> subFilters) {
                return Filter.or(subFilters.stream().map(f -> f.accept(this, schema)).collect(Collectors.toList()));
            }

            @Override
            public Filter visitPresentFilter(final Schema schema, final JsonPointer field) {
                if (field.size() == 1) {
                    // Presence on a top-level field maps directly to an LDAP presence filter on
                    // the mapped attribute.
                    return Filter.present(attributeDescriptionFromJson(field.get(0)));
                }
                return extensibleFilterWithJsonQueryAssertion(field, QueryFilter.present(field.relativePointer()));
            }

            @Override
            public Filter visitStartsWithFilter(final Schema schema, final JsonPointer field, final Object assertion) {
                if (field.size() == 1) {
                    final String ad = attributeDescriptionFromJson(field.get(0));
                    // A startsWith assertion becomes a substrings filter with only an initial
                    // component and no middle or final parts.
                    return Filter.substrings(ad, String.valueOf(assertion), List.of(), null);
                }
                final QueryFilter<JsonPointer> queryFilter = QueryFilter.startsWith(field.relativePointer(), assertion);
                return extensibleFilterWithJsonQueryAssertion(field, queryFilter);
            }

            @Override
            public Filter visitComplexFilter(
                final Schema schema, final JsonPointer field, final QueryFilter<JsonPointer> subFilter) {
                // Complex filters always go through the extensible form, whatever the pointer
                // depth.
                final QueryFilter<JsonPointer> queryFilter = QueryFilter.complex(field.relativePointer(), subFilter);
                return extensibleFilterWithJsonQueryAssertion(field, queryFilter);
            }

            /** Encodes a JSON assertion value as an LDAP assertion using the matching rule chosen for the attribute. */
            private ByteString encodeAssertion(
                final String ad,
                final Function<AttributeType, MatchingRule> matchingRuleGetter,
                final Object assertion,
                final Schema schema) {
                // Any failure, from parsing the attribute description to converting the value, is
                // wrapped with the assertion, the attribute and the cause so the caller gets one
                // localized error type.
                try {
                    return matchingRuleGetter.apply(AttributeDescription.valueOf(ad, schema)
                        .getAttributeType())
                        .getAssertionSyntax().fromJson(assertion);
                } catch (Exception e) {
                    throw new LocalizedIllegalArgumentException(CoreMessages.ERR_INVALID_QUERYFILTER.get(assertion, ad, e));
                }
            }

            /**
             * Encode a JSON query filter as a LDAP extensible filter.
             *
             * Such filters have the following format:
             * attribute:caseIgnoreJsonQueryMatch:="/address co 'Main street' and /zip eq '22222'"
             */
            private Filter extensibleFilterWithJsonQueryAssertion(
                final JsonPointer field, final QueryFilter<JsonPointer> queryFilter) {
                // The nested query filter's string form becomes the assertion value, and the
                // attribute is the pointer's first segment as it stands.
                return Filter.extensible("caseIgnoreJsonQueryMatch", field.get(0), queryFilter.toString(), false);
            }
        };

    /**
     * Converts a json field name to an attribute description.
     *
     * @param fieldName the json field name
     * @return the converted attribute description
     */
    public static String attributeDescriptionFromJson(final String fieldName) {
        // Maps the reserved JSON fields onto LDAP attributes: "_id" to entryDN and "_rev" to etag;
        // every other name is used unchanged.
        if (fieldName.equals("_id")) {
            return "entryDN";
        }
        if (fieldName.equals("_rev")) {
            return "etag";
        }
        return fieldName;
    }

    /**
     * Only static helpers are offered, so instances are prevented.
     */
    private JsonUtils() { }
}
