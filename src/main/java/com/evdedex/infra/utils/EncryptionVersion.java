package com.evdedex.infra.utils;

/**
 * How a stored text is encrypted; the number is what the tables keep.
 */
public enum EncryptionVersion {
    NONE(0),
    VERSION_1(1);

    private final int mValue;

    EncryptionVersion(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public static EncryptionVersion fromInt(int value) {
        for (EncryptionVersion version : values()) {
            if (version.mValue == value) {
                return version;
            }
        }
        // An unknown number is read as NONE.
        return NONE;
    }
}
