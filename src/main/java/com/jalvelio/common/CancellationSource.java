package com.jalvelio.common;

/**
 * Who cancelled a task; {@link #toValue()} is the name shown in messages.
 */
public enum CancellationSource {
    SYSTEM(CancellationToken.SYSTEM_SOURCE),
    USER(CancellationToken.USER_SOURCE),
    STORAGE_PLATFORM(CancellationToken.STORAGE_PLATFORM_SOURCE);

    private final String value;

    CancellationSource(String value) {
        this.value = value;
    }

    public String toValue() {
        return value;
    }

    /** The source of the given value, e.g. "user" gives USER. */
    public static CancellationSource fromValue(String value) {
        for (CancellationSource source : values()) {
            if (source.value.equals(value)) {
                return source;
            }
        }
        throw new IllegalArgumentException("unknown cancellation source: " + value);
    }

    @Override
    public String toString() {
        return value;
    }
}
