/*
 * Declares the single method that builds an archiving messenger. Its arguments give the run's
 * invocation type and start time, the status text, the issue handler, a settings key cache, and
 * the holder that is given the analysis messenger later.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.messages.TaskInvocationType;
import com.jalvelio.messages.TaskMessengerFactory;

/**
 * Makes the messenger of one archiving run.
 */
public interface ArchivingTaskMessengerFactory {

    ArchivingTaskMessenger create(TaskInvocationType invocationType, long taskStartTime,
                                  TaskMessengerFactory.StatusText statusText, IssueHandler issueHandler,
                                  SettingsKeyCache settingsKeyCache,
                                  ArchivingTaskMessenger.AnalysisMessenger.Holder analysisMessengerHolder);
}
