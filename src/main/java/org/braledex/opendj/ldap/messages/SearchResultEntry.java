package org.braledex.opendj.ldap.messages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.braledex.opendj.ldap.Attribute;
import org.braledex.opendj.ldap.ByteString;
import org.braledex.opendj.ldap.Dn;
import org.braledex.opendj.ldap.Entry;
import org.braledex.opendj.ldap.LinkedAttribute;
import org.braledex.opendj.ldap.controls.Control;

/**
 * An entry returned by a search. It is a mutable entry which keeps its attributes in the order
 * they were added.
 */
public final class SearchResultEntry implements Response, Entry {
    private final List<Control> controls = new ArrayList<>();
    private final List<Attribute> attributes = new ArrayList<>();
    private Dn name;

    SearchResultEntry(final Dn name) {
        this.name = name;
    }

    /**
     * Adds the values of the provided attribute to the attribute of this entry that it matches,
     * or adds a copy of it if there is none. An attribute with no values is ignored.
     *
     * @param attribute
     *            The attribute to be added.
     * @param duplicateValues
     *            If not null, the values which were already present are added to this collection.
     * @return {@code true} if this entry has changed as a result of the call.
     */
    @Override
    public boolean addAttribute(final Attribute attribute, final Collection<? super ByteString> duplicateValues) {
        if (attribute.isEmpty()) {
            return false;
        }
        final Attribute existingAttribute = getAttribute(attribute.getAttributeDescription());
        if (existingAttribute == null) {
            attributes.add(new LinkedAttribute(attribute));
            return true;
        }
        boolean modified = false;
        for (final ByteString value : attribute) {
            if (existingAttribute.add(value)) {
                modified = true;
            } else if (duplicateValues != null) {
                duplicateValues.add(value);
            }
        }
        return modified;
    }

    @Override
    public SearchResultEntry clearAttributes() {
        attributes.clear();
        return this;
    }

    @Override
    public Iterable<Attribute> getAllAttributes() {
        return attributes;
    }

    @Override
    public int getAttributeCount() {
        return attributes.size();
    }

    @Override
    public Dn getName() {
        return name;
    }

    @Override
    public SearchResultEntry setName(final Dn dn) {
        this.name = dn;
        return this;
    }

    @Override
    public List<Control> getControls() {
        return controls;
    }

    @Override
    public ResponseType getType() {
        return ResponseType.SEARCH_RESULT_ENTRY;
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof Entry)) {
            return false;
        }
        final Entry other = (Entry) obj;
        final Collection<Attribute> otherAttributes = new HashSet<>();
        other.getAllAttributes().forEach(otherAttributes::add);
        return name.equals(other.getName()) && new HashSet<>(attributes).equals(otherAttributes);
    }

    @Override
    public int hashCode() {
        return name.hashCode() * 31 + new HashSet<>(attributes).hashCode();
    }

    /**
     * Returns the entry in LDIF form, one line for the DN and one for each value.
     *
     * @return The entry in LDIF form.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder("dn: ").append(name);
        for (final Attribute attribute : attributes) {
            for (final ByteString value : attribute) {
                builder.append(System.lineSeparator())
                        .append(attribute.getAttributeDescription()).append(": ").append(value);
            }
        }
        return builder.toString();
    }
}
