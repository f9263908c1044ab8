package com.jalvelio.service.analysis;

import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.issue.IssueCollector;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Analysis task messenger factory.
 */
public interface AnalysisTaskMessengerFactory {
  /**
   * @param invocationType The invocation type.
   * @param taskStartTime The task start time.
   * @param statusMsg The status message holder.
   * @param issueCollector The issue collector.
   * @param settingsKey The settings key cache.
   * @return The messenger instance.
   */
  AnalysisTaskMessenger create(
      AnalysisTaskInvocationType invocationType,
      long taskStartTime,
      AtomicReference<String> statusMsg,
      IssueCollector issueCollector,
      SettingsKeyCache settingsKey
  );
}
