package org.braledex.opendj.ldap;

import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * An attribute description: an attribute name followed by zero or more options, for
 * example {@code cn;lang-fr}. Names and options are compared without regard to case, and
 * the order of the options does not matter.
 * <p>
 * No schema backs attribute descriptions: any name is accepted, and two descriptions
 * name the same attribute type only if their names are equal, ignoring case.
 */
public final class AttributeDescription {
    /** The description as provided by the user. */
    private final String attributeDescription;
    /** The attribute name in lower case. */
    private final String normalizedName;
    /** The options in lower case. */
    private final Set<String> normalizedOptions;

    private AttributeDescription(final String attributeDescription, final String normalizedName,
            final Set<String> normalizedOptions) {
        this.attributeDescription = attributeDescription;
        this.normalizedName = normalizedName;
        this.normalizedOptions = normalizedOptions;
    }

    /**
     * Returns the attribute description parsed from the provided string, for example
     * {@code cn;lang-fr}.
     *
     * @param attributeDescription
     *            The attribute name, optionally followed by options each preceded by a
     *            semicolon.
     * @return The parsed attribute description.
     */
    public static AttributeDescription valueOf(final String attributeDescription) {
        final String[] parts = attributeDescription.toLowerCase(Locale.ROOT).split(";");
        final Set<String> options = new TreeSet<>();
        for (int i = 1; i < parts.length; i++) {
            options.add(parts[i]);
        }
        return new AttributeDescription(attributeDescription, parts[0], options);
    }

    /**
     * Indicates whether this attribute description is a sub-type of the provided one: it
     * has the same attribute name and all the options of the provided description. An
     * attribute description is a sub-type of itself.
     *
     * @param other
     *            The attribute description to compare with.
     * @return {@code true} if this attribute description is a sub-type of the provided
     *         one.
     */
    public boolean isSubTypeOf(final AttributeDescription other) {
        return normalizedName.equals(other.normalizedName)
                && normalizedOptions.containsAll(other.normalizedOptions);
    }

    /**
     * Indicates whether this attribute description names the same attribute as the
     * provided one: the same attribute name and the same options, ignoring case and the
     * order of the options.
     *
     * @param other
     *            The attribute description to compare with.
     * @return {@code true} if both attribute descriptions name the same attribute.
     */
    public boolean matches(final AttributeDescription other) {
        return normalizedName.equals(other.normalizedName)
                && normalizedOptions.equals(other.normalizedOptions);
    }

    /**
     * Indicates whether the attribute type of this description is a place-holder, that is
     * known only by its name rather than defined by a schema. Since no schema backs
     * attribute descriptions, this is always {@code true}.
     *
     * @return {@code true}.
     */
    public boolean isPlaceHolder() {
        return true;
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof AttributeDescription && matches((AttributeDescription) obj);
    }

    @Override
    public int hashCode() {
        return normalizedName.hashCode() * 31 + normalizedOptions.hashCode();
    }

    /**
     * Returns the attribute description as it was provided.
     *
     * @return The attribute description as it was provided.
     */
    @Override
    public String toString() {
        return attributeDescription;
    }
}
