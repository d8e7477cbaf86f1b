package com.tallevex.carmen.data;

/**
 * Whether a contact is a registered friend. The provider stores the ordinal, so the order of the
 * constants is the stored value: OFFLINE 0, ONLINE 1, DUMMY 2.
 */
public enum ContactAvailability {
    OFFLINE,
    ONLINE,
    DUMMY;

    /**
     * Inverse of ordinal().
     */
    public static ContactAvailability fromInteger(int value) {
        return values()[value];
    }
}
