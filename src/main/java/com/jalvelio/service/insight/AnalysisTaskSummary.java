/*
 * Folds the per-mount results into one sum when constructed and also keeps the list itself. The
 * getters read totals and selected figures from that precomputed sum, so later changes to the list
 * do not show in them.
 */
package com.jalvelio.service.insight;

import com.jalvelio.service.insight.calculations.ScanAnalysisMountCounts;
import com.jalvelio.service.insight.calculations.ScanAnalysisMountResult;

import java.util.List;

/**
 * Totals of a scan analysis summed over its mounts.
 */
public class AnalysisTaskSummary {
    private final List<ScanAnalysisMountResult> mounts;
    private final ScanAnalysisMountCounts total;
    private final ScanAnalysisMountCounts selected;

    AnalysisTaskSummary(List<ScanAnalysisMountResult> mounts) {
        this.mounts = mounts;
        // The reduction starts from ScanAnalysisMountResult.EMPTY, so an empty list yields the
        // EMPTY figures.
        ScanAnalysisMountResult sum = mounts.stream().reduce(ScanAnalysisMountResult.EMPTY, ScanAnalysisMountResult::add);
        this.total = sum.getTotal();
        this.selected = sum.getSelected();
    }

    public List<ScanAnalysisMountResult> getMounts() {
        return mounts;
    }

    public int getErrorCount() {
        // Math.toIntExact throws ArithmeticException if the long error count does not fit in an
        // int.
        return Math.toIntExact(total.getErrorCount());
    }

    public long getTotalScannedSize() {
        return total.getTotalSize();
    }

    public long getTotalScannedItemCount() {
        return total.getItemCount();
    }

    public long getSelectedTotalSize() {
        return selected.getTotalSize();
    }

    public long getSelectedItemCount() {
        return selected.getItemCount();
    }
}
