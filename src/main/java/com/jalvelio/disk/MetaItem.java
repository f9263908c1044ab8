/*
 * Size limit for meta items, with a static check that only logs: warnIfExceeded writes a warning
 * when an item is larger than the limit and never rejects it.
 */
package com.jalvelio.disk;

import com.jalvelio.common.TreePath;
import com.google.common.base.Joiner;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface MetaItem {

    int MAXIMUM_META_ITEM_SIZE_IN_MB = 8;
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes, which fits comfortably in an int.
     */
    int MAXIMUM_META_ITEM_SIZE_IN_BYTES = MAXIMUM_META_ITEM_SIZE_IN_MB * 1024 * 1024;

    static void warnIfExceeded(
            final TreePath itemPath,
            final long itemSize
    ) {
        // Strictly greater than the limit, so an item of exactly 8,388,608 bytes passes silently;
        // the logger is only fetched when a warning is actually written.
        if (itemSize > MAXIMUM_META_ITEM_SIZE_IN_BYTES) {
            Logger logger = LoggerFactory.getLogger(MetaItem.class);
            logger.warn("meta item '{}' size {} larger than {} MB",
                    itemPath.getFullPath(Joiner.on(File.separatorChar)),
                    itemSize,
                    MAXIMUM_META_ITEM_SIZE_IN_MB
            );
        }
    }
    
}
