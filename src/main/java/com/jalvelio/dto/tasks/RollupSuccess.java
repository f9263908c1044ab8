/*
 * Result of a finished rollup, adding an issue count, an in-retention count and the per-mount
 * outcomes to the start time and duration it inherits.
 */
package com.jalvelio.dto.tasks;

import java.util.ArrayList;
import java.util.List;

public class RollupSuccess extends TaskSuccessResult {
    private int issueCount;
    private int inRetention;
    /**
     * Starts empty and has no setter; callers fill it through getMounts.
     */
    private List<RollupMountSuccess> mounts = new ArrayList<>();

    public int getIssueCount() {
        return issueCount;
    }

    public void setIssueCount(int issueCount) {
        this.issueCount = issueCount;
    }

    public int getInRetention() {
        return inRetention;
    }

    public void setInRetention(int inRetention) {
        this.inRetention = inRetention;
    }

    public List<RollupMountSuccess> getMounts() {
        return mounts;
    }
}
