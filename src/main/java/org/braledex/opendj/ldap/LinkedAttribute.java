package org.braledex.opendj.ldap;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A mutable attribute which keeps its values in the order they were added.
 */
public final class LinkedAttribute extends AbstractSet<ByteString> implements Attribute {
    private final AttributeDescription attributeDescription;
    private final Set<ByteString> values = new LinkedHashSet<>();

    /**
     * Creates a new attribute with the provided attribute description and values. The values
     * are converted to bytes as {@link ByteString#valueOfObject(Object)} does, and a value
     * given twice is added once.
     *
     * @param attributeDescription
     *            The attribute description string.
     * @param values
     *            The values of the attribute.
     */
    public LinkedAttribute(final String attributeDescription, final Object... values) {
        this(AttributeDescription.valueOf(attributeDescription), values);
    }

    /**
     * Creates a new attribute with the provided attribute description and values. The values
     * are converted to bytes as {@link ByteString#valueOfObject(Object)} does, and a value
     * given twice is added once.
     *
     * @param attributeDescription
     *            The attribute description.
     * @param values
     *            The values of the attribute.
     */
    public LinkedAttribute(final AttributeDescription attributeDescription, final Object... values) {
        this.attributeDescription = attributeDescription;
        for (final Object value : values) {
            this.values.add(ByteString.valueOfObject(value));
        }
    }

    /**
     * Creates a new attribute with the attribute description and values of the provided
     * attribute.
     *
     * @param attribute
     *            The attribute to copy.
     */
    public LinkedAttribute(final Attribute attribute) {
        this.attributeDescription = attribute.getAttributeDescription();
        this.values.addAll(attribute);
    }

    @Override
    public AttributeDescription getAttributeDescription() {
        return attributeDescription;
    }

    @Override
    public boolean add(final ByteString value) {
        return values.add(value);
    }

    @Override
    public boolean contains(final Object value) {
        return values.contains(value);
    }

    @Override
    public Iterator<ByteString> iterator() {
        return values.iterator();
    }

    @Override
    public boolean remove(final Object value) {
        return values.remove(value);
    }

    /**
     * Removes the provided values from this attribute.
     *
     * @param values
     *            The values to remove.
     * @param missingValues
     *            If not null, the values which were not in this attribute are added to this
     *            collection.
     * @return {@code true} if this attribute has changed as a result of the call.
     */
    public boolean removeAll(final Collection<? extends ByteString> values,
            final Collection<? super ByteString> missingValues) {
        boolean modified = false;
        for (final ByteString value : values) {
            if (this.values.remove(value)) {
                modified = true;
            } else if (missingValues != null) {
                missingValues.add(value);
            }
        }
        return modified;
    }

    @Override
    public int size() {
        return values.size();
    }

    /**
     * Indicates whether the provided object is an attribute with the same attribute
     * description and the same values as this attribute.
     *
     * @param obj
     *            The object to compare with.
     * @return {@code true} if the provided object is an equal attribute.
     */
    @Override
    public boolean equals(final Object obj) {
        return obj instanceof Attribute
                && attributeDescription.matches(((Attribute) obj).getAttributeDescription())
                && super.equals(obj);
    }

    @Override
    public int hashCode() {
        return attributeDescription.hashCode() * 31 + super.hashCode();
    }
}
