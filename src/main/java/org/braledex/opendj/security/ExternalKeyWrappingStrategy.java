package org.braledex.opendj.security;

import org.braledex.opendj.ldap.ByteString;

/** Allows users to wrap keys with an external key management system. */
public interface ExternalKeyWrappingStrategy {
    /** Wraps {@code keyData} and returns the wrapped key data. */
    ByteString wrapKey(ByteString keyData);

    /** Unwraps {@code keyData} and returns the plain key data. */
    ByteString unwrapKey(ByteString keyData);
}
