package org.braledex.opendj.ldap;

import java.util.Set;

/**
 * An attribute: an attribute description and a set of values. Each value is held at most
 * once.
 */
public interface Attribute extends Set<ByteString> {

    /**
     * Returns the attribute description of this attribute.
     *
     * @return The attribute description of this attribute.
     */
    AttributeDescription getAttributeDescription();
}
