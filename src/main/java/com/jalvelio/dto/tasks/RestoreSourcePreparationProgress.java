/*
 * Progress of preparing a restore source: start and elapsed values, a status text, a title and a
 * nested TaskProgress.
 */
package com.jalvelio.dto.tasks;

public class RestoreSourcePreparationProgress extends TaskStatusValue {
    private long started;
    private long elapsed;
    private String statusString;
    /**
     * title and statusString are separate strings, and either may be null.
     */
    private String title;
    /**
     * progress is null until set; unlike the other progress types, there is no mounts list or
     * issue count here.
     */
    private TaskProgress progress;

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

    public String getStatusString() {
        return statusString;
    }

    public void setStatusString(String statusString) {
        this.statusString = statusString;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public TaskProgress getProgress() {
        return progress;
    }

    public void setProgress(TaskProgress progress) {
        this.progress = progress;
    }
}
