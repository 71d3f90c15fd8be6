package com.braledex.opendj.discovery;

/** Identifier of a group of Directory Servers. */
public final class GroupId {
    /** Default {@code GroupId} value as a string. */
    public static final String DEFAULT_GROUP_ID_STRING = "default";

    /** Default group identifier. This is used when a {@code GroupId} is not provided by an application. */
    public static final GroupId DEFAULT_GROUP_ID = newGroupId(DEFAULT_GROUP_ID_STRING);

    /** Default legacy group identifier. */
    private static final byte DEFAULT_LEGACY_GROUP_ID = 1;

    private final String groupId;
    private final String normalizedGroupId;
    /**
     * Filled on the first call to toLegacyGroupId. Threads racing on that first call each compute
     * the same value.
     */
    private Byte legacyGroupId;

    private GroupId(String groupId) {
        // A null id becomes "default", so toString never returns null.
        this.groupId = (groupId != null ? groupId : DEFAULT_GROUP_ID_STRING);
        // Equality and hashing use this lower-cased form, so "Default" equals DEFAULT_GROUP_ID
        // while toString keeps the case given.
        this.normalizedGroupId = this.groupId.toLowerCase();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GroupId && this.normalizedGroupId.equals(((GroupId) o).normalizedGroupId);
    }

    @Override
    public int hashCode() {
        return normalizedGroupId.hashCode();
    }

    /**
     * Returns the legacy group identifier. The features of the legacy group identifier is that the 127 values 1 to 127
     * (inclusive) can be encoded with a single byte by a binary-based protocol.
     * <p>
     * If a {@code groupId} is not in the 1 to 127 range, this method returns the {@link #DEFAULT_LEGACY_GROUP_ID}. If
     * this is the default group ID, this method returns {@link #DEFAULT_LEGACY_GROUP_ID}.
     *
     * @return legacy group identifier
     */
    public byte toLegacyGroupId() {
        if (legacyGroupId == null) {
            legacyGroupId = toLegacyGroupId0();
        }
        return legacyGroupId;
    }

    private byte toLegacyGroupId0() {
        byte legacyId;
        if (!equals(DEFAULT_GROUP_ID)) {
            final int gid;
            try {
                // parseInt accepts forms like "+5" or "007". For example "42" gives 42, while
                // "128", "0" and "abc" all give 1.
                gid = Integer.parseInt(this.groupId);
                if (1 <= gid && gid <= 127) {
                    legacyId = (byte) gid;
                } else {
                    legacyId = DEFAULT_LEGACY_GROUP_ID;
                }
            } catch (NumberFormatException e) {
                legacyId = DEFAULT_LEGACY_GROUP_ID;
            }
        } else {
            legacyId = DEFAULT_LEGACY_GROUP_ID;
        }
        return legacyId;
    }

    /**
     * Creates a new {@code GroupId} object from the specified legacy group identifier.
     *
     * @param legacyGroupId
     *            The legacy group identifier.
     * @return The new {@code GroupId}.
     * @see #toLegacyGroupId()
     */
    public static GroupId fromLegacyGroupId(byte legacyGroupId) {
        // Negative bytes give ids such as "-5", whose legacy id is 1, so a round trip keeps the
        // value only for 1 to 127.
        return GroupId.newGroupId(String.valueOf(legacyGroupId));
    }

    /**
     * Creates a new {@code GroupId} object from the specified group identifier string.
     *
     * @param groupId
     *            The group identifier, or {@code null} to specify the {@link #DEFAULT_GROUP_ID}.
     * @return The new {@code GroupId}.
     */
    public static GroupId newGroupId(String groupId) {
        return new GroupId(groupId);
    }

    @Override
    public String toString() {
        return groupId;
    }
}
