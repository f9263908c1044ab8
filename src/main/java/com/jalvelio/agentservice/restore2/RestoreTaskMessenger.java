/*
 * Broadcasts restore lifecycle events to a list of task messengers. started sends a start event
 * without recording an outcome. completed(hasWarnings, hasErrors) and cancelled record an outcome.
 * close sends a failed event only when no outcome was recorded, then closes every messenger. The
 * outcome methods and close are synchronized on the instance, so close reads the outcome flag
 * consistently.
 */
package com.jalvelio.agentservice.restore2;

import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.Runnables;
import com.jalvelio.messages.TaskEventId;
import com.jalvelio.messages.TaskLevelId;
import com.jalvelio.messages.TaskMessenger;

import java.util.List;

class RestoreTaskMessenger implements AutoCloseable {
	private final List<TaskMessenger> messengers;
	/**
	 * Set by any outcome message and never reset; close reads it to decide whether to report
	 * failure.
	 */
	private boolean messageSet;

	RestoreTaskMessenger(List<TaskMessenger> messengers) {
		this.messengers = messengers;
	}
	
	/**
	 * Goes through send, not setMessage, so a restore that only started and then closes is still
	 * reported as failed.
	 */
	public synchronized void started() {
		send(TaskLevelId.INFO, TaskEventId.EVENT_RESTORE_STARTED, "runner.restore.started");
	}

	/**
	 * Unlike the event methods, this is not synchronized.
	 */
	void setAccountInfo(final String group, final String name) {
		messengers.forEach(m -> m.setAccountInfo(group, name));
	}

	private synchronized void completed() {
		setMessage(TaskLevelId.INFO, TaskEventId.EVENT_RESTORE_COMPLETED, "runner.restore.completed");
	}

	private synchronized void warnings() {
		setMessage(TaskLevelId.WARNING, TaskEventId.EVENT_RESTORE_WARNINGS, "runner.restore.warnings");
	}

	private synchronized void errors() {
		setMessage(TaskLevelId.WARNING, TaskEventId.EVENT_RESTORE_ERRORS, "runner.restore.errors");
	}

	private synchronized void warningsAndErrors() {
		setMessage(TaskLevelId.WARNING, TaskEventId.EVENT_RESTORE_WARNINGS_AND_ERRORS, "runner.restore.warnings.and.errors");
	}

	/**
	 * Chooses one of four events, for example (true, false) gives the warnings event, (false,
	 * true) the errors event at WARNING level, and (false, false) the completed event at INFO
	 * level.
	 */
	public synchronized void completed(boolean hasWarnings, boolean hasErrors) {
		if (hasWarnings) {
			if (hasErrors) {
				warningsAndErrors();
			} else {
				warnings();
			}
		} else {
			if (hasErrors) {
				errors();
			} else {
				completed();
			}
		}
	}

	/**
	 * The cancellation source's value is the only resource parameter passed with the cancelled
	 * message.
	 */
	public synchronized void cancelled(CancellationSource cancellationSource) {
		setMessage(TaskLevelId.ERROR, TaskEventId.EVENT_RESTORE_CANCELLED, "runner.restore.cancelled", cancellationSource.toValue());
	}

	private synchronized void failed() {
		setMessage(TaskLevelId.ERROR, TaskEventId.EVENT_RESTORE_FAILED, "runner.restore.failed");
	}
	
	@Override
	public synchronized void close() {
		if (!messageSet) {
			// no outcome was reported, so treat the restore as failed
			failed();
		}
		// Closes each messenger through Runnables.runAll, after any failure event has been sent.
		Runnables.runAll(messengers, m -> m::close);
	}
	
	/**
	 * Marks the outcome before sending, so close will not add a failed event after this one.
	 */
	private void setMessage(TaskLevelId id, TaskEventId eventId, String resourceName, String... resourceParams) {
		messageSet = true;
		send(id, eventId, resourceName, resourceParams);
	}
	
	/**
	 * Passes identical arguments to each messenger in list order.
	 */
	private void send(TaskLevelId id, TaskEventId eventId, String resourceName, String... resourceParams) {
		messengers.forEach(tm -> tm.setMessage(id, eventId, resourceName, resourceParams));
	}
}
