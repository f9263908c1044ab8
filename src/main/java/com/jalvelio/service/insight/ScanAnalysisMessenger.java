/*
 * Turns each of the three outcomes of a run (completed, cancelled, failed) into one
 * AnalysisManager call with the held credentials and schema version. Times are sent in whole
 * seconds: the start and the duration or elapsed time are each divided by 1000 using integer
 * division.
 */
package com.jalvelio.service.insight;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.AnalysisManager;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.Level;
import com.jalvelio.common.message.TaskCancellation;
import com.jalvelio.common.message.TaskCompletion;
import com.jalvelio.common.message.TaskFailure;

import java.util.List;

/**
 * Submits the outcome of one scan analysis run to the platform's analysis, dated by the run's
 * start and marked with the schema version of the data it sent.
 */
public class ScanAnalysisMessenger implements ScanAnalysisTaskMessenger.AnalysisMessenger {
    private final long startTimeInMillis;
    private final AccountCredentials credentials;
    private final AnalysisManager analysisManager;
    private final int schemaVersion;

    public ScanAnalysisMessenger(long startTimeInMillis, AccountCredentials credentials, AnalysisManager analysisManager,
                                 int schemaVersion) {
        this.startTimeInMillis = startTimeInMillis;
        this.credentials = credentials;
        this.analysisManager = analysisManager;
        this.schemaVersion = schemaVersion;
    }

    @Override
    public void completed(TaskCompletion completion) {
        List<Issue> issues = completion.getIssues();
        long warnings = issues.stream().filter(i -> i.getLevel() == Level.warning).count();
        // Every issue not at warning level counts as an error. For example, 5 issues with 2
        // warnings give warnings=2 and errors=3.
        long errors = issues.size() - warnings;
        // Integer division drops the remainder. A start of 5500 ms is sent as 5 s, and a duration
        // of 2999 ms is sent as 2 s.
        analysisManager.submitSuccessfulScanAnalysisAnalysis(credentials, startTimeInMillis / 1000,
                completion.getSuccess().getDuration() / 1000, warnings, errors, "", issues, schemaVersion);
    }

    @Override
    public void cancelled(TaskCancellation cancellation) {
        analysisManager.submitInterruptedScanAnalysisAnalysis(credentials, startTimeInMillis / 1000,
                cancellation.getElapsedTimeInMillis() / 1000, cancellation.getSource(), schemaVersion);
    }

    @Override
    public void failed(TaskFailure failure) {
        analysisManager.submitFailedScanAnalysisAnalysis(credentials, startTimeInMillis / 1000,
                failure.getElapsedTimeInMillis() / 1000, failure.getReason(), schemaVersion);
    }
}
