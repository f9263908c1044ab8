/*
 * Mutable progress value for an analysis task that adds a start value, an elapsed value, an issue
 * count and a status text to TaskStatusValue. Each field is set independently through its setter
 * with no checks.
 */
package com.jalvelio.dto.tasks;

public class AnalysisProgress extends TaskStatusValue {
    /**
     * The numeric fields start at 0 and statusString at null until their setters run. Nothing here
     * derives elapsed from started.
     */
    private long started;
    private long elapsed;
    private int issueCount;
    private String statusString;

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
}
