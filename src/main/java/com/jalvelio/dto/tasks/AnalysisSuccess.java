/*
 * Analysis success result that adds a single issue count, 0 until set, to TaskSuccessResult.
 */
package com.jalvelio.dto.tasks;

public class AnalysisSuccess extends TaskSuccessResult {
    private int issueCount;

    public int getIssueCount() {
        return issueCount;
    }

    public void setIssueCount(int issueCount) {
        this.issueCount = issueCount;
    }
}
