package com.jalvelio.common;

import com.jalvelio.common.format.BytesToSize;

/**
 * Sizes in bytes as text in the largest fitting unit.
 */
public final class UnitSizeCalculation {

    private UnitSizeCalculation() {
    }

    /** E.g. 1610612736 as "1.5 GB". */
    public static String displaySize(long bytes) {
        return BytesToSize.format(bytes);
    }
}
