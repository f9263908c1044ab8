package com.jalvelio.indexio;

import com.google.common.base.Preconditions;

import java.util.Objects;

/**
 * A key of the extra maps of an index; values of a deduplicated key are stored once and referred
 * to by index after that.
 */
public final class ExtraKeyInfo {
    private final String key;
    private final boolean deduplicated;

    public ExtraKeyInfo(String key, boolean deduplicated) {
        this.key = Preconditions.checkNotNull(key, "key");
        this.deduplicated = deduplicated;
    }

    public String getKey() {
        return key;
    }

    public boolean isDeduplicated() {
        return deduplicated;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ExtraKeyInfo)) {
            return false;
        }
        ExtraKeyInfo other = (ExtraKeyInfo) o;
        return deduplicated == other.deduplicated && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, deduplicated);
    }

    @Override
    public String toString() {
        return key + (deduplicated ? " (deduplicated)" : "");
    }
}
