/*
 * Common view of every scan record: a name, a tree path, an extra map, and accept overloads for
 * the five visitor flavours.
 */
package com.jalvelio.scan;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraMap;

public interface ScanEntry {
    String getName();

    TreePath getPath();

    /**
     * Not every implementation supports this; ScanNodeEnd throws UnsupportedOperationException.
     */
    ExtraMap getExtra();

    void accept(ScanEntryVisitor visitor);

    int accept(IntegerScanEntryVisitor visitor);

    long accept(LongScanEntryVisitor visitor);

    boolean accept(BooleanScanEntryVisitor visitor);

    <T> T accept(ObjectScanEntryVisitor<T> visitor);
}
