/*
 * Final result of a restore: an issue total, reboot flags and per-mount results.
 */
package com.jalvelio.dto.tasks;

import java.util.ArrayList;
import java.util.List;

public class RestoreSuccess extends TaskSuccessResult {
    private int issueCount;
    /**
     * rebootRequired and rebootInitiated are independent booleans that both default to false; the
     * class does not tie one to the other.
     */
    private boolean rebootRequired;
    private boolean rebootInitiated;
    /**
     * Empty by default; append results through getMounts.
     */
    private List<RestoreMountSuccess> mounts = new ArrayList<>();

    public int getIssueCount() {
        return issueCount;
    }

    public void setIssueCount(int issueCount) {
        this.issueCount = issueCount;
    }

    public boolean isRebootRequired() {
        return rebootRequired;
    }

    public void setRebootRequired(boolean rebootRequired) {
        this.rebootRequired = rebootRequired;
    }

    public boolean isRebootInitiated() {
        return rebootInitiated;
    }

    public void setRebootInitiated(boolean rebootInitiated) {
        this.rebootInitiated = rebootInitiated;
    }

    public List<RestoreMountSuccess> getMounts() {
        return mounts;
    }
}
