/*
 * Scan entry that also exposes a physical path and the change and last-modified times.
 */
package com.jalvelio.scan;

import com.jalvelio.common.extra.ExtraMap;

public interface ScanCommonEntry extends ScanEntry {
    String getPhysicalPath();

    long getChangeTime();

    long getLastModified();

    ExtraMap getExtra();

}
