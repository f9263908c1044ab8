/*
 * Accumulates a count and total size of items under one extension label. add mutates the instance
 * in place, while sum returns a new instance.
 */
package com.jalvelio.analysis;

import com.jalvelio.scan.ScanItem;

public class ItemByExtensionInfo {
    private String extension;
    private int count;
    private long size;

    ItemByExtensionInfo(String extension) {
        this(extension, 0, 0);
    }

    private ItemByExtensionInfo(String extension, int count, long size) {
        this.extension = extension;
        this.count = count;
        this.size = size;
    }

    public String getExtension() {
        return extension;
    }

    public void add(ScanItem item) {
        count += 1;
        size += item.getSize();
    }

    public int getCount() {
        return count;
    }

    public long getSize() {
        return size;
    }

    /**
     * The other instance's extension is neither compared nor kept; the result carries this one's.
     */
    ItemByExtensionInfo sum(ItemByExtensionInfo other) {
        return new ItemByExtensionInfo(extension, count + other.count, size + other.size);
    }
}
