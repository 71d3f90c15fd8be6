/*
 * Checks that group IDs compare and hash without regard to case, that a null name gives the
 * default ID, and how names map to legacy numeric IDs.
 */
package com.braledex.opendj.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GroupIdTest {

    @Test
    void comparesWithoutCaseAndMapsToLegacyIds() {
        assertEquals(GroupId.newGroupId("Paris"), GroupId.newGroupId("PARIS"));
        assertEquals(GroupId.newGroupId("Paris").hashCode(), GroupId.newGroupId("paris").hashCode());
        assertEquals(GroupId.DEFAULT_GROUP_ID, GroupId.newGroupId(null));

        // 42 and 127 map unchanged, but 128, 0 and a non-numeric name all give 1.
        assertEquals(42, GroupId.newGroupId("42").toLegacyGroupId());
        assertEquals(127, GroupId.newGroupId("127").toLegacyGroupId());
        assertEquals(1, GroupId.newGroupId("128").toLegacyGroupId());
        assertEquals(1, GroupId.newGroupId("0").toLegacyGroupId());
        assertEquals(1, GroupId.newGroupId("paris").toLegacyGroupId());
    }
}
