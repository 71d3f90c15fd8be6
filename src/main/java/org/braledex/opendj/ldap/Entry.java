package org.braledex.opendj.ldap;

import com.braledex.opendj.util.Iterables;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.BiFunction;

/**
 * An entry is a hierarchically organized set of user attributes and their values
 * under a distinguished name.
 */
public interface Entry {

    /**
     * Adds an attribute to this entry. If this entry already includes one or more
     * values for any of the attribute values then those values are overwritten.
     * An attempt to add an attribute with no values will be ignored.
     *
     * @param attribute The attribute to be added.
     * @return {@code true} if this entry has changed as a result of the call.
     */
    default boolean addAttribute(final Attribute attribute) {
        // The null collection means values already present are dropped without being reported;
        // implementations only need to override the two-argument form.
        return addAttribute(attribute, null);
    }

    /**
     * Adds an attribute to this entry. If this entry already includes one or
     * more values for any of the attribute values then those values are
     * overwritten. An attempt to add an attribute with no values will be ignored.
     *
     * @param attribute
     *            The attribute to be added.
     * @param duplicateValues
     *            If not null, any attribute values which were not added because
     *            they were already present in this entry will be added to this
     *            collection.
     * @return {@code true} if this entry has changed as a result of the call.
     */
    default boolean addAttribute(final Attribute attribute,
            final Collection<? super ByteString> duplicateValues) {
        // Every add, replace, merge and remove default in this interface ends up here, so a
        // read-only entry fails with this exception on any of them.
        throw new UnsupportedOperationException();
    }

    /**
     * Adds an attribute, comprised of the provided attribute description and
     * values, to this entry. If this entry already includes one or more values
     * for any of the attribute values then those values are overwritten. An
     * attempt to add an attribute with no values will be ignored.
     *
     * @param attributeDescription The attribute description string to be added.
     * @param values The set of attribute values to be added.
     * @return This entry.
     */
    default Entry addAttribute(final String attributeDescription, final Object... values) {
        // Whether the entry changed is discarded so that the call can be chained.
        addAttribute(new LinkedAttribute(attributeDescription, values), null);
        return this;
    }

    /**
     * Add an attribute to this entry if no attribute with that description
     * exists. If an attribute with the given description already exists, this
     * has no effect.
     *
     * @param attribute The attribute.
     * @return The existing attribute having the same description, or
     *         {@code null} if there was no such attribute.
     */
    default Attribute addAttributeIfAbsent(final Attribute attribute) {
        // Lookup uses getAttribute, so a null result means nothing matched and the attribute was
        // passed to addAttribute; an empty attribute is still ignored there.
        final Attribute existingAttribute = getAttribute(attribute.getAttributeDescription());
        if (existingAttribute == null) {
            addAttribute(attribute);
        }
        return existingAttribute;
    }

    /**
     * Removes all attributes in this entry.
     *
     * @return This entry.
     */
    default Entry clearAttributes() {
        // Entries that do not override this are read-only for bulk clearing.
        throw new UnsupportedOperationException();
    }

    /**
     * Tells whether this entry contains the given attribute and value.
     *
     * @param attribute The attribute to check.
     * @param missingValues If not null, any attribute values which are not present
     *            in this entry will be added to this collection.
     * @return {@code true} if this entry contains the given attribute, and value.
     */
    default boolean containsAttribute(final Attribute attribute,
            final Collection<? super ByteString> missingValues) {
        boolean result = true;
        // With no matching attribute, every requested value counts as missing, and an empty
        // request also yields false.
        final Attribute matchingAttribute = getAttribute(attribute.getAttributeDescription());
        if (matchingAttribute == null) {
            result = false;
            if (missingValues != null) {
                missingValues.addAll(attribute);
            }
        } else {
            // The loop does not stop at the first miss, so missingValues receives every absent
            // value; the result is true only when all requested values are present.
            for (final ByteString value : attribute) {
                if (!matchingAttribute.contains(value)) {
                    if (missingValues != null) {
                        missingValues.add(value);
                    }
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Tests if this entry contains an attribute with one or more of the provided
     * values using an attribute description string.
     *
     * @param attributeDescription The attribute description string to be tested.
     * @param values The set of attribute values to be tested for.
     * @return {@code true} if this entry contains an attribute with one or more
     *         of the provided values.
     */
    default boolean containsAttribute(final String attributeDescription, final Object... values) {
        // The description string is parsed again on every call.
        return containsAttribute(AttributeDescription.valueOf(attributeDescription), values);
    }

    /**
     * Tests if this entry contains an attribute with one or more of the provided
     * values using a parsed attribute description.
     *
     * @param attributeDescription The parsed attribute description to be tested.
     * @param values The set of attribute values to be tested for.
     * @return {@code true} if this entry contains an attribute with one or more
     *         of the provided values.
     */
    default boolean containsAttribute(final AttributeDescription attributeDescription,
            final Object... values) {
        return containsAttribute(new LinkedAttribute(attributeDescription, values), null);
    }

    /**
     * Determines whether this entry contains any subtypes of the provided
     * attribute description which are not empty.
     *
     * @param attributeDescription The attribute type to check for.
     * @return Returns <code>true</code> if this entry contains any subtypes of
     *         the provided attribute type which are not empty.
     */
    default boolean containsAnyAttributes(final AttributeDescription attributeDescription) {
        // Matching is by sub-type here, unlike getAttribute, and attributes that have no values
        // are skipped.
        for (final Attribute attr : getAllAttributes()) {
            if (attr.getAttributeDescription().isSubTypeOf(attributeDescription) && !attr.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines whether this entry contains any subtypes of the provided
     * attribute description which are not empty.
     *
     * @param attributeDescription The attribute type to check for.
     * @return Returns <code>true</code> if this entry contains any subtypes of
     *         the provided attribute type which are not empty.
     */
    default boolean containsAnyAttributes(final String attributeDescription) {
        return containsAnyAttributes(AttributeDescription.valueOf(attributeDescription));
    }

    /**
     * Indicates whether some other object is "equal to" this entry. This is the
     * case if the other object is an entry with the same set of attributes,
     * regardless of their ordering.
     *
     * @param obj The object with which to compare this entry.
     * @return <code>true</code> if this entry is equal to other object or
     *         <code>false</code> otherwise.
     */
    @Override
    boolean equals(Object obj);

    /**
     * Returns an iterator over the attributes contained in this entry. Attributes
     * must be returned in the user-defined order. The initial ordering of
     * attributes entry is determined by their ordering in the LDIF entry or
     * search result. Adding new attributes places them at the end of the entry.
     * The iterator's {@link Iterator#remove()} method is implemented.
     *
     * @return An iterator over the entry's attributes that is also Iterable.
     */
    Iterable<Attribute> getAllAttributes();

    /**
     * Returns an iterable containing those attributes contained in this entry
     * having the given name. There is no guaranteed ordering on the attributes.
     * The iterator's {@link Iterator#remove()} method is implemented.
     *
     * @param attributeDescription
     *            The name of the attributes for which attributes are to be
     *            retrieved.
     * @return An iterator over the matching entry's attributes.
     */
    default Iterable<Attribute> getAllAttributes(final AttributeDescription attributeDescription) {
        // The description is passed as the filter's parameter rather than captured; sub-types of
        // it also pass the filter.
        return Iterables.filteredIterable(getAllAttributes(),
            (value, p) ->
                value.getAttributeDescription().isSubTypeOf(p),
            attributeDescription);
    }

    /**
     * Returns an iterable containing those attributes contained in this entry
     * having the given name. There is no guaranteed ordering on the attributes.
     * The iterator's {@link Iterator#remove()} method is implemented.
     *
     * @param attributeDescription
     *            The name of the attributes for which attributes are to be
     *            retrieved.
     * @return An iterator over the matching entry's attributes.
     */
    default Iterable<Attribute> getAllAttributes(final String attributeDescription) {
        return getAllAttributes(AttributeDescription.valueOf(attributeDescription));
    }

    /**
     * Gets the attribute having the provided attribute description, or
     * {@code null} if no matching attributes are found.
     *
     * @param attributeDescription The parsed attribute description to be
     *            matched.
     * @return The the attribute having the provided attribute description, or
     *         {@code null} if no matching attributes are found.
     */
    default Attribute getAttribute(final AttributeDescription attributeDescription) {
        // This is a linear scan that returns the first match in entry order, so any later matching
        // attributes are not seen.
        for (final Attribute attribute : getAllAttributes()) {
            if (attributeDescription.matches(attribute.getAttributeDescription())) {
                return attribute;
            }
        }
        return null;
    }

    /**
     * Gets the attribute having the provided attribute description string, or
     * {@code null} if no matching attributes are found.
     *
     * @param attributeDescription The attribute description string to be
     *            matched.
     * @return The the attribute having the provided attribute description, or
     *         {@code null} if no matching attributes are found.
     */
    default Attribute getAttribute(final String attributeDescription) {
        return getAttribute(AttributeDescription.valueOf(attributeDescription));
    }

    /**
     * Returns the number of attributes contained in this entry.
     *
     * @return The number of attributes contained in this entry.
     */
    int getAttributeCount();

    /**
     * Returns the distinguished name of this entry.
     *
     * @return The distinguished name of this entry.
     */
    Dn getName();

    /**
     * Returns the hash code for this entry.
     *
     * @return The hash code for this entry.
     */
    @Override
    int hashCode();

    /**
     * Merges the provided attribute into this entry. If no matching attribute
     * exists then the provided attribute is used as is, otherwise the merge
     * function computes the attribute which replaces the existing one.
     *
     * @param attribute
     *            The attribute to merge.
     * @param mergeFunction
     *            A function to recompute a new attribute if a value for some
     *            sub-type of the given attribute exists. If the function
     *            returns null then the existing attributes are removed.
     * @return The recomputed attribute, or {@code null} if all attributes are
     *         being removed.
     * @see #replaceAttribute(Attribute)
     */
    default Attribute mergeAttribute(final Attribute attribute,
            final BiFunction<? super Attribute, ? super Attribute, ? extends Attribute> mergeFunction) {
        final AttributeDescription attributeDescription = attribute.getAttributeDescription();
        final Attribute oldAttribute = getAttribute(attributeDescription);
        // The merge function is called only when a matching attribute already exists; otherwise
        // the new attribute is stored unchanged.
        final Attribute mergedAttribute = oldAttribute == null ? attribute : mergeFunction.apply(oldAttribute, attribute);
        // A null result from the merge function removes the existing attribute instead of storing
        // anything.
        if (mergedAttribute == null) {
            removeAttribute(attributeDescription);
        } else {
            replaceAttribute(mergedAttribute);
        }
        return mergedAttribute;
    }

    /**
     * Create new attribute value parser, used to get defined typed elements from
     * the attribute. Successive calls to this method are guaranteed to return the
     * elements in the same order.
     *
     * @param attributeDescription The attribute description to be parsed.
     * @return The attribute value parser.
     */
    default AttributeParser parseAttribute(final AttributeDescription attributeDescription) {
        final Attribute attribute = getAttribute(attributeDescription);
        // A missing attribute becomes an empty one, so callers always get a parser and never a
        // null.
        return AttributeParser.parseAttribute(attribute != null ? attribute : Attributes
                .emptyAttribute(attributeDescription));
    }

    /**
     * Create new attribute value parser, used to get defined typed elements from
     * the attribute. Successive calls to this method are guaranteed to return the
     * elements in the same order.
     *
     * @param attributeDescription The attribute description to be parsed.
     * @return The attribute value parser.
     */
    default AttributeParser parseAttribute(final String attributeDescription) {
        final Attribute attribute = getAttribute(attributeDescription);
        return AttributeParser.parseAttribute(attribute != null ? attribute : Attributes
                .emptyAttribute(attributeDescription));
    }

    /**
     * Removes any values contained in the provided attribute from this entry.
     * If the provided attribute has no values then the whole matching attribute
     * is removed.
     *
     * @param attribute The attribute whose values are to be removed.
     * @param missingValues
     *            If not null, the collection provided will be populated with any
     *            values that were to be removed but were not present in the
     *            entry.
     * @return {@code true} if this entry was modified as a result of this call.
     * @see #replaceAttribute(Attribute)
     */
    default boolean removeAttribute(final Attribute attribute,
            final Collection<? super ByteString> missingValues) {
        // An explicit iterator lets the matched attribute be removed in place while the loop is
        // running.
        final Iterator<Attribute> i = getAllAttributes().iterator();
        final AttributeDescription attributeDescription = attribute.getAttributeDescription();
        while (i.hasNext()) {
            final Attribute oldAttribute = i.next();
            // Only the first matching attribute is handled, because both branches below return.
            if (attributeDescription.matches(oldAttribute.getAttributeDescription())) {
                // The old attribute is taken out before the reduced copy is put back, so the copy
                // is appended at the end of the entry rather than kept in its old position.
                i.remove();
                // A request with no values means the whole attribute is removed.
                if (attribute.isEmpty()) {
                    return true;
                } else {
                    // Values are removed from a new LinkedAttribute built from the old one, not
                    // from oldAttribute itself.
                    final LinkedAttribute newAttribute = new LinkedAttribute(oldAttribute);
                    final boolean modified = newAttribute.removeAll(attribute, missingValues);

                    // If every value was removed, nothing is added back, so the attribute
                    // disappears from the entry.
                    if (!newAttribute.isEmpty()) {
                        addAttribute(newAttribute);
                    }

                    return modified;
                }
            }
        }

        // If we get to here then the requested attribute was not present.
        if (missingValues != null) {
            // With no matching attribute, all requested values are reported missing; an empty
            // request adds nothing to the collection.
            missingValues.addAll(attribute);
        }
        return false;
    }

    /**
     * Removes all attributes from this entry having the specified attribute
     * description. This will remove all sub-types of the provided attribute
     * description.
     *
     * @param attributeDescription
     *            The attribute description whose values are to be removed.
     * @return {@code true} if this entry was modified as a result of this call.
     */
    default boolean removeAttribute(final AttributeDescription attributeDescription) {
        // An empty attribute signals that the whole matching attribute should be removed.
        return removeAttribute(Attributes.emptyAttribute(attributeDescription), null);
    }

    /**
     * Removes the attribute comprised of the provided attribute description
     * string and values from this entry. If no values are provided then the
     * whole matching attribute is removed.
     *
     * @param attributeDescription The attribute description string to be removed.
     * @param values The set of attribute values to be removed.
     * @return This entry.
     */
    default Entry removeAttribute(final String attributeDescription, final Object... values) {
        // Whether anything was removed is discarded so that the call can be chained.
        removeAttribute(new LinkedAttribute(attributeDescription, values), null);
        return this;
    }

    /**
     * Replaces any attributes contained within this entry having an
     * AttributeDescription which matches the provided attribute with the
     * provided attribute. If the attribute does not exist then it will be added.
     *
     * @param attribute The attribute whose values are to be replaced.
     * @return {@code true} if this entry was modified as a result of this call.
     * @see #removeAttribute(Attribute, Collection)
     */
    default boolean replaceAttribute(final Attribute attribute) {
        final AttributeDescription attributeDescription = attribute.getAttributeDescription();

        // Empty attributes are noop to replace but can remove up atributes.
        if (attribute.isEmpty()) {
            // An empty replacement becomes a removal, and the result reports whether anything was
            // actually removed.
            return removeAttribute(attributeDescription);
        }

        /*
         * A place-holder attribute description takes the description of the
         * existing attribute, if there is one.
         */
        if (attributeDescription.isPlaceHolder()) {
            // The existing attribute is removed and re-added under its own description, so its
            // description survives while its values are replaced.
            final Attribute oldAttribute = getAttribute(attributeDescription);
            if (oldAttribute != null) {
                final AttributeDescription oldAttributeDescription = oldAttribute
                        .getAttributeDescription();
                removeAttribute(oldAttributeDescription);
                addAttribute(Attributes.renameAttribute(attribute, oldAttributeDescription), null);
                return true;
            }
        }

        // By default just replace all sub-types.
        removeAttribute(attributeDescription);
        if (!attribute.isEmpty()) {
            addAttribute(attribute, null);
        }
        return true;
    }

    /**
     * Replaces the attribute comprised of the provided attribute description
     * string and values in this entry.
     *
     * @param attributeDescription The attribute description string to be replaced.
     * @param values The set of attribute values to be replaced.
     * @return This entry.
     */
    default Entry replaceAttribute(final String attributeDescription, final Object... values) {
        replaceAttribute(new LinkedAttribute(attributeDescription, values));
        return this;
    }

    /**
     * Set the distinguished name of this entry.
     *
     * @param dn The distinguished name of this entry.
     * @return This entry.
     */
    default Entry setName(Dn dn) {
        throw new UnsupportedOperationException();
    }

    /**
     * Set the distinguished name of this entry.
     *
     * @param dn The distinguished name of this entry.
     * @return This entry.
     */
    default Entry setName(final String dn) {
        // The string is parsed into a Dn first; setting the name still depends on the Dn overload
        // being implemented.
        return setName(Dn.valueOf(dn));
    }

    /**
     * Returns a string representation of this entry.
     *
     * @return A string representation.
     */
    @Override
    String toString();
}
