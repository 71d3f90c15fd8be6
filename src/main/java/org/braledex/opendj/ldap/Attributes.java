package org.braledex.opendj.ldap;

/**
 * Factories of attributes.
 */
public final class Attributes {

    /** Prevent instantiation. */
    private Attributes() {
    }

    /**
     * Returns a new attribute with the provided attribute description and no values.
     *
     * @param attributeDescription
     *            The attribute description.
     * @return The new empty attribute.
     */
    public static Attribute emptyAttribute(final AttributeDescription attributeDescription) {
        return new LinkedAttribute(attributeDescription);
    }

    /**
     * Returns a new attribute with the provided attribute description and no values.
     *
     * @param attributeDescription
     *            The attribute description string.
     * @return The new empty attribute.
     */
    public static Attribute emptyAttribute(final String attributeDescription) {
        return new LinkedAttribute(attributeDescription);
    }

    /**
     * Returns a copy of the provided attribute with the provided attribute description.
     *
     * @param attribute
     *            The attribute whose values are copied.
     * @param attributeDescription
     *            The attribute description of the copy.
     * @return The renamed copy of the attribute.
     */
    public static Attribute renameAttribute(final Attribute attribute,
            final AttributeDescription attributeDescription) {
        return new LinkedAttribute(attributeDescription, attribute.toArray());
    }
}
