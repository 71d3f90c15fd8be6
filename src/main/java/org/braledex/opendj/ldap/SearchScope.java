package org.braledex.opendj.ldap;

/**
 * The scope of a search request: the portion of the directory tree, relative to the
 * base entry, which is searched (RFC 4511 section 4.5.1.2).
 */
public enum SearchScope {
    /** Only the base entry itself. */
    BASE_OBJECT(0),
    /** Only the immediate subordinates of the base entry. */
    SINGLE_LEVEL(1),
    /** The base entry and all its subordinates. */
    WHOLE_SUBTREE(2);

    private final int intValue;

    SearchScope(final int intValue) {
        this.intValue = intValue;
    }

    /**
     * Returns the search scope having the provided integer value.
     *
     * @param intValue
     *            The integer value of the search scope, as encoded in LDAP messages.
     * @return The search scope, or {@code null} if no search scope has this value.
     */
    public static SearchScope valueOf(final int intValue) {
        for (final SearchScope scope : values()) {
            if (scope.intValue == intValue) {
                return scope;
            }
        }
        return null;
    }

    /**
     * Returns the integer value of this search scope, as encoded in LDAP messages.
     *
     * @return The integer value of this search scope.
     */
    public int intValue() {
        return intValue;
    }
}
