/*
 * Snapshot of a running restore: start and elapsed values, an issue total, a status text and
 * level, and one RestoreMountProgress per mount. Compared with BackupProgress, it has no retry,
 * snapshot, stage or throttle fields.
 */
package com.jalvelio.dto.tasks;

import com.jalvelio.common.StatusLevel;

import java.util.ArrayList;
import java.util.List;

public class RestoreProgress extends TaskStatusValue {
    private long started;
    private long elapsed;
    /**
     * issueCount is set directly and not summed from the mounts' warning and error counts.
     */
    private int issueCount;
    private String statusString;
    private StatusLevel statusLevel;
    /**
     * Starts empty and has no setter; mounts are appended through getMounts.
     */
    private List<RestoreMountProgress> mounts = new ArrayList<>();

    public long getStarted() {
        return started;
    }

    public void setStarted(long started) {
        this.started = started;
    }

    public long getElapsed() {
        return elapsed;
    }

    public void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }

    public int getIssueCount() {
        return issueCount;
    }

    public void setIssueCount(int issueCount) {
        this.issueCount = issueCount;
    }

    public String getStatusString() {
        return statusString;
    }

    public void setStatusString(String statusString) {
        this.statusString = statusString;
    }

    public StatusLevel getStatusLevel() {
        return statusLevel;
    }

    public void setStatusLevel(StatusLevel statusLevel) {
        this.statusLevel = statusLevel;
    }

    public List<RestoreMountProgress> getMounts() {
        return mounts;
    }
}
