/*
 * Declares the one factory method that turns a run's start time, status text, issue collector,
 * settings cache and analysis messenger holder into a ScanAnalysisTaskMessenger.
 */
package com.jalvelio.service.insight;

import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.issue.IssueCollector;

/**
 * Makes the messenger of one scan analysis run.
 */
public interface AnalysisTaskMessengerFactory {

    ScanAnalysisTaskMessenger create(long taskStartTime, StatusText statusText, IssueCollector issueCollector,
                                     SettingsKeyCache settingsKeyCache,
                                     ScanAnalysisTaskMessenger.AnalysisMessenger.Holder analysisMessengerHolder);
}
