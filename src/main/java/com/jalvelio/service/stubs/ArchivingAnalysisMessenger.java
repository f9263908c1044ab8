/*
 * Connects the run's outcome callbacks to the analysis manager. The tasklet creates it once the
 * account is resolved, and gives it the stub totals through stubbed after all mounts are merged.
 * Completed, cancelled or failed then submits the matching report. Each report carries the start
 * second and credentials fixed at construction, and its duration in whole seconds.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.AnalysisManager;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.Level;
import com.jalvelio.common.message.TaskCancellation;
import com.jalvelio.common.message.TaskCompletion;
import com.jalvelio.common.message.TaskFailure;

import java.util.List;

/**
 * Submits the outcome of one archiving run to the platform's archival analysis, dated by the run's
 * start: the files it stubbed and the space they freed.
 */
class ArchivingAnalysisMessenger implements ArchivingTaskMessenger.AnalysisMessenger {
    private final long startTimeInSeconds;
    private final AccountCredentials credentials;
    private final AnalysisManager analysisManager;
    /**
     * Volatile so that totals written by stubbed are seen by a callback running on another thread.
     * Both stay zero until stubbed is called, so a completion reported before that submits no
     * stubs and no freed space.
     */
    private volatile int stubCount;
    private volatile long stubSize;

    ArchivingAnalysisMessenger(long startTimeInSeconds, AccountCredentials credentials, AnalysisManager analysisManager) {
        this.startTimeInSeconds = startTimeInSeconds;
        this.credentials = credentials;
        this.analysisManager = analysisManager;
    }

    void stubbed(int count, long size) {
        stubCount = count;
        stubSize = size;
    }

    @Override
    public void completed(TaskCompletion completion) {
        List<Issue> issues = completion.getIssues();
        // Warnings are the issues at Level.warning and any other level counts as an error. For
        // example, 5 issues with 2 warnings submit 2 warnings and 5 - 2 = 3 errors.
        int warnings = (int) issues.stream().filter(issue -> issue.getLevel() == Level.warning).count();
        // The duration is converted from milliseconds by integer division, so 2,999 ms is reported
        // as 2 seconds.
        analysisManager.submitSuccessfulArchivalAnalysis(credentials, startTimeInSeconds,
                completion.getSuccess().getDuration() / 1000, stubCount, stubSize, warnings, issues.size() - warnings,
                "", issues);
    }

    @Override
    public void cancelled(TaskCancellation cancellation) {
        // Cancelled and failed runs report only elapsed seconds and the source or reason, never
        // the stub totals, even if stubbed was called.
        analysisManager.submitInterruptedArchivalAnalysis(credentials, startTimeInSeconds,
                cancellation.getElapsedTimeInMillis() / 1000, cancellation.getSource());
    }

    @Override
    public void failed(TaskFailure failure) {
        analysisManager.submitFailedArchivalAnalysis(credentials, startTimeInSeconds,
                failure.getElapsedTimeInMillis() / 1000, failure.getReason());
    }
}
