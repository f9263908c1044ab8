/*
 * Builds an analysis messenger from the configured task messenger factories and has it announce
 * the start before returning it. The started event therefore goes out as soon as AnalysisTask
 * opens the messenger in its resource block.
 */
package com.jalvelio.service.analysis;

import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.messages.TaskMessengerFactory;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The analysis task / progress messenger factory.
 */
public class AnalysisTaskMessengerFactoryImpl implements AnalysisTaskMessengerFactory {
  private final List<TaskMessengerFactory> messengerFactories;

  public AnalysisTaskMessengerFactoryImpl(
      final List<TaskMessengerFactory> messengerFactories
  ) {
    this.messengerFactories = messengerFactories;
  }

  @Override
  public AnalysisTaskMessenger create(
      final AnalysisTaskInvocationType invocationType,
      final long taskStartTime,
      final AtomicReference<String> statusMsg,
      final IssueCollector issueCollector,
      final SettingsKeyCache settingsKey
  ) {
    // The start time, status holder, issue collector and settings key go to
    // TaskMessengerFactory.generate together with the factories; the messenger only receives the
    // resulting list.
    AnalysisTaskMessenger messenger = new AnalysisTaskMessenger(TaskMessengerFactory.generate(
            messengerFactories,
            taskStartTime,
            statusMsg,
            issueCollector,
            settingsKey
    ));
    messenger.started(invocationType);
    return messenger;
  }
}
