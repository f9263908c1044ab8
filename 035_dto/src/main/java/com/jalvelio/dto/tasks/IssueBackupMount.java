package com.jalvelio.dto.tasks;

public class IssueBackupMount {
    private int warningCount;
    private int errorItemCount;
    private int errorLinkCount;
    private int errorNodeCount;
    private int errorScanCount;
    private int metaErrorCount;

    public int getWarningCount() {
        return warningCount;
    }

    public void setWarningCount(int warningCount) {
        this.warningCount = warningCount;
    }

    public int getErrorItemCount() {
        return errorItemCount;
    }

    public void setErrorItemCount(int errorItemCount) {
        this.errorItemCount = errorItemCount;
    }

    public int getErrorLinkCount() {
        return errorLinkCount;
    }

    public void setErrorLinkCount(int errorLinkCount) {
        this.errorLinkCount = errorLinkCount;
    }

    public int getErrorNodeCount() {
        return errorNodeCount;
    }

    public void setErrorNodeCount(int errorNodeCount) {
        this.errorNodeCount = errorNodeCount;
    }

    public int getErrorScanCount() {
        return errorScanCount;
    }

    public void setErrorScanCount(int errorScanCount) {
        this.errorScanCount = errorScanCount;
    }

    public int getMetaErrorCount() {
        return metaErrorCount;
    }

    public void setMetaErrorCount(int metaErrorCount) {
        this.metaErrorCount = metaErrorCount;
    }
}
