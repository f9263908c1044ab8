/*
 * Fans task events out to a list of task messengers and makes sure each run ends with one outcome.
 * started sends an INFO event that does not count as an outcome. completed, cancelled and failed
 * go through setMessage, which records that an outcome was sent. close sends the failed event when
 * none was, then closes every messenger, so a run that stops without reporting still ends with a
 * failure.
 */
package com.jalvelio.service.analysis;

import com.jalvelio.messages.TaskEventId;
import com.jalvelio.messages.TaskLevelId;
import com.jalvelio.messages.TaskMessenger;

import java.util.List;

/**
 * The analysis task progress messenger.
 */
public class AnalysisTaskMessenger
    implements AutoCloseable
{
  private final List<TaskMessenger> messengers;
  /**
   * Set by any outcome event and checked only in close.
   */
  private boolean messageSet;

  AnalysisTaskMessenger(
      final List<TaskMessenger> messengers
  ) {
    this.messengers = messengers;
  }

  public synchronized void started(
      final AnalysisTaskInvocationType invocationType
  ) {
    switch (invocationType) {
      case MANUAL:
        send(TaskLevelId.INFO, TaskEventId.EVENT_ANALYSIS_STARTED_MANUAL, "runner.analysis.started.manual");
        break;
      case AUTO:
        send(TaskLevelId.INFO, TaskEventId.EVENT_ANALYSIS_STARTED_AUT0, "runner.analysis.started.auto");
        break;
    }
  }

  /**
   * Not synchronized, unlike the event methods.
   */
  void setAccountInfo(
    final String accountGuid,
    final String accountEmail
  ) {
    messengers.forEach(m -> m.setAccountInfo(accountGuid, accountEmail));
  }

  private synchronized void completed() {
    setMessage(TaskLevelId.INFO, TaskEventId.EVENT_ANALYSIS_COMPLETED, "runner.analysis.completed");
  }

  private synchronized void warnings() {
    setMessage(TaskLevelId.WARNING, TaskEventId.EVENT_ANALYSIS_WARNINGS, "runner.analysis.warnings");
  }

  private synchronized void errors() {
    setMessage(TaskLevelId.WARNING, TaskEventId.EVENT_ANALYSIS_ERRORS, "runner.analysis.errors");
  }

  private synchronized void warningsAndErrors() {
    setMessage(TaskLevelId.WARNING, TaskEventId.EVENT_ANALYSIS_WARNINGS_AND_ERRORS, "runner.analysis.warnings.and.errors");
  }

  /**
   * Picks one of four events from the two flags. Both the errors-only and the warnings-and-errors
   * events use the WARNING level, not ERROR.
   */
  public synchronized void completed(final boolean warnings, final boolean errors) {
    if (warnings) {
      if (errors) {
        warningsAndErrors();
      } else {
        warnings();
      }
    } else if (errors) {
      errors();
    } else {
      completed();
    }
  }

  /**
   * The cancellation source becomes the message argument.
   */
  public synchronized void cancelled(final String cancellationSource) {
    setMessage(TaskLevelId.ERROR, TaskEventId.EVENT_ANALYSIS_CANCELLED, "runner.analysis.cancelled", cancellationSource);
  }

  private synchronized void failed() {
    setMessage(TaskLevelId.ERROR, TaskEventId.EVENT_ANALYSIS_FAILED, "runner.analysis.failed");
  }

  @Override
  public synchronized void close() {
    if (!messageSet) {
      failed();
    }
    messengers.forEach(TaskMessenger::close);
  }

  private void setMessage(
      final TaskLevelId levelId,
      final TaskEventId eventId,
      final String messageKey,
      final String ... args
  ) {
    messageSet = true;
    send(levelId, eventId, messageKey, args);
  }

  private void send(
      final TaskLevelId levelId,
      final TaskEventId eventId,
      final String messageKey,
      final String ... args
  ) {
    messengers.forEach(tm -> tm.setMessage(levelId, eventId, messageKey, args));
  }
}
