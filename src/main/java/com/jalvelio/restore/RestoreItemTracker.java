package com.jalvelio.restore;

import com.jalvelio.scan.ItemOutputPath;

/**
 * Told of each item restored, for items that need more than being written.
 */
@FunctionalInterface
public interface RestoreItemTracker {
    void addItem(ItemOutputPath outputPath);
}
