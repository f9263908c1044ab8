/*
 * Holds a snapshot of a running backup as a mutable bean: timing, issue totals, a status text and
 * level, retry and issue flags, a snapshot path, stage info, the active throttle and one progress
 * entry per mount. Each field is set on its own through its setter, and none is derived from
 * another, so callers must keep values such as issueCount and issuesFound consistent themselves.
 */
package com.jalvelio.dto.tasks;

import com.jalvelio.common.StatusLevel;
import com.jalvelio.dto.throttle.Throttle;

import java.util.ArrayList;
import java.util.List;

public class BackupProgress extends TaskStatusValue {
    /**
     * started and elapsed are plain longs with no unit fixed here; both stay 0 until set.
     */
    private long started;
    private long elapsed;
    private int issueCount;
    private String statusString;
    private StatusLevel statusLevel;
    /**
     * Primitive flags default to false, so a progress object that was never filled reads as not
     * retrying and with no issues found.
     */
    private boolean retrying;
    private boolean issuesFound;
    private String snapshotPath;
    /**
     * Nothing ties totalStageCount to taskProgressStageInfo; 0 is simply the unset default.
     */
    private int totalStageCount;
    private TaskProgressStageInfo taskProgressStageInfo;
    private Throttle throttle;
    /**
     * Starts as an empty list rather than null; with no setter, mount entries are added through
     * the list that getMounts returns.
     */
    private List<BackupMountProgress> mounts = new ArrayList<>();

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

    public boolean isRetrying() {
        return retrying;
    }

    public void setRetrying(boolean retrying) {
        this.retrying = retrying;
    }

    public boolean isIssuesFound() {
        return issuesFound;
    }

    public void setIssuesFound(boolean issuesFound) {
        this.issuesFound = issuesFound;
    }

    public String getSnapshotPath() {
        return snapshotPath;
    }

    public void setSnapshotPath(String snapshotPath) {
        this.snapshotPath = snapshotPath;
    }

    public int getTotalStageCount() {
        return totalStageCount;
    }

    public void setTotalStageCount(int totalStageCount) {
        this.totalStageCount = totalStageCount;
    }

    public TaskProgressStageInfo getTaskProgressStageInfo() {
        return taskProgressStageInfo;
    }

    public void setTaskProgressStageInfo(TaskProgressStageInfo taskProgressStageInfo) {
        this.taskProgressStageInfo = taskProgressStageInfo;
    }

    public Throttle getThrottle() {
        return throttle;
    }

    public void setThrottle(Throttle throttle) {
        this.throttle = throttle;
    }

    public List<BackupMountProgress> getMounts() {
        return mounts;
    }
}
