/*
 * Running progress of a rollup task as a TaskStatusValue subtype, so it rides in TaskStatus.value
 * and its JSON carries the "type" tag. It holds the start and elapsed times, an issue count, a
 * status text, an in-retention count and one RollupMountProgress per entry in mounts.
 */
package com.jalvelio.dto.tasks;

import java.util.ArrayList;
import java.util.List;

public class RollupProgress extends TaskStatusValue {
    private long started;
    private long elapsed;
    private int issueCount;
    private String statusString;
    private int inRetention;
    /**
     * Starts as an empty list, never null from construction, and has no setter; callers add
     * entries through the list that getMounts returns.
     */
    private List<RollupMountProgress> mounts = new ArrayList<>();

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

    public int getInRetention() {
        return inRetention;
    }

    public void setInRetention(int inRetention) {
        this.inRetention = inRetention;
    }

    public List<RollupMountProgress> getMounts() {
        return mounts;
    }
}
