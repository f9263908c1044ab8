/*
 * Result of a scan analysis: issue, warning and error counts, a status text and a flag for mount
 * errors, on top of the inherited start time and duration.
 */
package com.jalvelio.dto.tasks;

public class ScanAnalysisSuccess extends TaskSuccessResult {
    private int issueCount;
    private int warningCount;
    private int errorCount;
    private String status;
    private boolean mountErrors;

    public ScanAnalysisSuccess() {
    }

    /**
     * This constructor leaves issueCount at 0; it is the only field a caller can change
     * afterwards, through setIssueCount.
     */
    public ScanAnalysisSuccess(int warningCount, int errorCount, String status, boolean mountErrors) {
        this.warningCount = warningCount;
        this.errorCount = errorCount;
        this.status = status;
        this.mountErrors = mountErrors;
    }

    public int getIssueCount() {
        return issueCount;
    }

    public void setIssueCount(int issueCount) {
        this.issueCount = issueCount;
    }

    /**
     * warningCount, errorCount, status and mountErrors have no setters, so they keep whatever the
     * constructor gave them, or their defaults after the no-argument constructor.
     */
    public int getWarningCount() {
        return warningCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public String getStatus() {
        return status;
    }

    /** Whether any mount's scan met errors. */
    public boolean isMountErrors() {
        return mountErrors;
    }
}
