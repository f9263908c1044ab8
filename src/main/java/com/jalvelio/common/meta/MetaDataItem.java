/*
 * Pairs a tree path with raw bytes and compares items by value: two items are equal when their
 * paths are equal and their byte arrays hold the same content.
 */
package com.jalvelio.common.meta;

import static com.google.common.base.Preconditions.checkNotNull;

import com.jalvelio.common.TreePath;

import java.util.Arrays;
import java.util.Objects;

/**
 * A file of backup meta data: its path in the backup's meta tree and its content.
 */
public final class MetaDataItem {

    private final TreePath path;
    private final byte[] data;

    public MetaDataItem(TreePath path, byte[] data) {
        this.path = checkNotNull(path, "path");
        this.data = checkNotNull(data, "data");
    }

    public TreePath getPath() {
        return path;
    }

    /**
     * Returns the stored array itself; the constructor keeps the array it was given.
     */
    public byte[] getData() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MetaDataItem)) {
            return false;
        }
        MetaDataItem other = (MetaDataItem) o;
        return path.equals(other.path) && Arrays.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        // Hashes the array's content to match equals, so two items with equal bytes in different
        // arrays get the same hash.
        return Objects.hash(path, Arrays.hashCode(data));
    }
}
