/*
 * Common sink for histograms that take one scan item at a time.
 */
package com.jalvelio.analysis;

import com.jalvelio.scan.ScanItem;

public interface ItemHistogram {
    void add(ScanItem item);
}
