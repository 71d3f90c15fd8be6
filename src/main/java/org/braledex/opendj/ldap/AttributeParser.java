package org.braledex.opendj.ldap;

import com.braledex.opendj.ldap.CoreMessages;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

import org.braledex.i18n.LocalizedIllegalArgumentException;

/**
 * Reads the values of an attribute as Java types. Each conversion answers {@code null}, the
 * provided default or an empty set when the attribute has no values.
 */
public final class AttributeParser {
    private final Attribute attribute;

    private AttributeParser(final Attribute attribute) {
        this.attribute = attribute;
    }

    /**
     * Returns a parser of the values of the provided attribute.
     *
     * @param attribute
     *            The attribute to parse, which may be empty.
     * @return The parser of the attribute.
     */
    public static AttributeParser parseAttribute(final Attribute attribute) {
        return new AttributeParser(attribute);
    }

    /**
     * Returns the first value of the attribute as an LDAP boolean, {@code TRUE} or
     * {@code FALSE} in any case.
     *
     * @param defaultValue
     *            The value to return if the attribute is empty.
     * @return The first value as a boolean, or {@code defaultValue} if the attribute is empty.
     * @throws LocalizedIllegalArgumentException
     *             If the first value is not a boolean.
     */
    public boolean asBoolean(final boolean defaultValue) {
        final String value = asString();
        if (value == null) {
            return defaultValue;
        } else if (value.equalsIgnoreCase("TRUE")) {
            return true;
        } else if (value.equalsIgnoreCase("FALSE")) {
            return false;
        }
        throw new LocalizedIllegalArgumentException(CoreMessages.ERR_ATTRIBUTE_VALUE_NOT_BOOLEAN.get(value));
    }

    /**
     * Returns the first value of the attribute as a DN.
     *
     * @return The first value as a DN, or {@code null} if the attribute is empty.
     * @throws LocalizedIllegalArgumentException
     *             If the first value is not a DN.
     */
    public Dn asDn() {
        return asString(Dn::valueOf);
    }

    /**
     * Returns the first value of the attribute as an integer.
     *
     * @return The first value as an integer, or {@code null} if the attribute is empty.
     * @throws NumberFormatException
     *             If the first value is not an integer.
     */
    public Integer asInteger() {
        return asString(Integer::valueOf);
    }

    /**
     * Returns the first value of the attribute as a UTF-8 string.
     *
     * @return The first value as a string, or {@code null} if the attribute is empty.
     */
    public String asString() {
        final Iterator<ByteString> values = attribute.iterator();
        return values.hasNext() ? values.next().toString() : null;
    }

    /**
     * Returns the first value of the attribute as a UTF-8 string converted by the provided
     * function.
     *
     * @param <T>
     *            The type of the converted value.
     * @param function
     *            The function converting the string.
     * @return The converted first value, or {@code null} if the attribute is empty.
     */
    public <T> T asString(final Function<String, T> function) {
        final String value = asString();
        return value != null ? function.apply(value) : null;
    }

    /**
     * Returns the values of the attribute as UTF-8 strings, in the order of the attribute.
     *
     * @return The values as strings, empty if the attribute is empty.
     */
    public Set<String> asSetOfString() {
        return asSetOfString(Function.identity());
    }

    /**
     * Returns the values of the attribute as UTF-8 strings converted by the provided function,
     * in the order of the attribute.
     *
     * @param <T>
     *            The type of the converted values.
     * @param function
     *            The function converting each string.
     * @return The converted values, empty if the attribute is empty.
     */
    public <T> Set<T> asSetOfString(final Function<String, T> function) {
        final Set<T> result = new LinkedHashSet<>();
        for (final ByteString value : attribute) {
            result.add(function.apply(value.toString()));
        }
        return result;
    }
}
