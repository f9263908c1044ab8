/*
 * Running progress of a summary task: the start and elapsed times, an issue count, a status text
 * and a single progress number.
 */
package com.jalvelio.dto.tasks;

public class SummaryProgress extends TaskStatusValue {
    private long started;
    private long elapsed;
    private int issueCount;
    private String statusString;
    /**
     * A bare int with no minimum or maximum beside it, unlike TaskProgress, so its scale is set by
     * whoever fills it.
     */
    private int progress;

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

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
