package com.jalvelio.common.feature;

/**
 * The features a backup records by id and name in its layout.
 */
public enum FeatureType {
    LOCAL_FILES(70, "LOCAL_FILES"),
    INSTANT_DATA(73, "INSTANT_DATA"),
    SNAPSHOT(75, "SNAPSHOT"),
    STAGE(78, "STAGE"),
    FSR(79, "FULL_SYSTEM_RECOVERY"),
    LOCAL_COPY(80, "LOCAL_COPY"),
    STREAM(81, "STREAM");

    private final int id;
    private final String name;

    FeatureType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The type of the given internal name. */
    public static FeatureType fromName(String name) {
        for (FeatureType type : values()) {
            if (type.name.equals(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown feature: " + name);
    }
}
