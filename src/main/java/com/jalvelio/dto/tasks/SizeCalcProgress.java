/*
 * Running progress of a size calculation as a TaskStatusValue subtype: the start and elapsed
 * times, an issue count, a status text and one SizeCalcMountProgress per entry in mounts.
 */
package com.jalvelio.dto.tasks;

import java.util.ArrayList;
import java.util.List;

public class SizeCalcProgress extends TaskStatusValue {
    private long started;
    private long elapsed;
    /**
     * A long here, while RollupProgress and SummaryProgress keep their issue counts as int.
     */
    private long issueCount;
    private String statusString;
    /**
     * Starts empty with no setter; entries are added through getMounts.
     */
    private List<SizeCalcMountProgress> mounts = new ArrayList<>();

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

    public long getIssueCount() {
        return issueCount;
    }

    public void setIssueCount(long issueCount) {
        this.issueCount = issueCount;
    }

    public String getStatusString() {
        return statusString;
    }

    public void setStatusString(String statusString) {
        this.statusString = statusString;
    }

    public List<SizeCalcMountProgress> getMounts() {
        return mounts;
    }
}
