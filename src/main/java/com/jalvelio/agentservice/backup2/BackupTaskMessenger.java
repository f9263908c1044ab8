/*
 * Fans backup lifecycle messages out to a list of `TaskMessenger` instances and guarantees a final
 * outcome message. `started` sends an info message chosen by invocation type. `completed`,
 * `cancelled` and `skipped` record an outcome. `close` reports failure if no outcome was recorded,
 * then closes every messenger. All entry points are synchronized, so the outcome flag and the
 * sends stay consistent across threads.
 */
package com.jalvelio.agentservice.backup2;

import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.Runnables;
import com.jalvelio.messages.TaskEventId;
import com.jalvelio.messages.TaskLevelId;
import com.jalvelio.messages.TaskMessenger;
import com.jalvelio.service.backup.BackupInvocationType;

import java.util.List;

class BackupTaskMessenger implements AutoCloseable {

    private final List<TaskMessenger> messengers;
    /**
     * Set by any outcome message (completed, warnings, errors, cancelled, skipped, failed) but not
     * by `started`. `close` reads it to decide whether to report failure.
     */
    private boolean messageSet;

    BackupTaskMessenger(List<TaskMessenger> messengers) {
        this.messengers = messengers;
    }

    /**
     * Uses `send` rather than `setMessage`, so a task that only reports its start is still counted
     * as failed on close.
     */
    synchronized void started(BackupInvocationType invocationType) {
        switch (invocationType) {
            case MANUAL:
                send(
                        TaskLevelId.INFO,
                        TaskEventId.EVENT_BACKUP_STARTED_MANUAL,
                        "runner.backup.started.manual");
                break;
            case CONDITIONAL:
                send(
                        TaskLevelId.INFO,
                        TaskEventId.EVENT_BACKUP_STARTED_CONDITIONAL,
                        "runner.backup.started.conditional");
                break;
            case SCHEDULE:
                send(
                        TaskLevelId.INFO,
                        TaskEventId.EVENT_BACKUP_STARTED_SCHEDULED,
                        "runner.backup.started.scheduled");
                break;
            // Reached for any invocation type other than the three handled. A null type throws
            // `NullPointerException` at the switch instead.
            default:
                throw new IllegalStateException(
                        "Unknown backup invocation type: " + invocationType.toString());
        }
    }

    private synchronized void completed() {
        setMessage(TaskLevelId.INFO, TaskEventId.EVENT_BACKUP_COMPLETED, "runner.backup.completed");
    }

    private synchronized void warnings() {
        setMessage(
                TaskLevelId.WARNING, TaskEventId.EVENT_BACKUP_WARNINGS, "runner.backup.warnings");
    }

    private synchronized void errors() {
        setMessage(TaskLevelId.WARNING, TaskEventId.EVENT_BACKUP_ERRORS, "runner.backup.errors");
    }

    private synchronized void warningsAndErrors() {
        setMessage(
                TaskLevelId.WARNING,
                TaskEventId.EVENT_BACKUP_WARNINGS_AND_ERRORS,
                "runner.backup.warnings.and.errors");
    }

    /**
     * Maps the two flags to a single outcome. For example, warnings=true and errors=false gives
     * the warnings message, and both false gives plain completed. Errors-only and
     * warnings-and-errors are sent at WARNING level, not ERROR.
     */
    public synchronized void completed(boolean warnings, boolean errors) {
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
     * The cancellation source's value is passed as the single message argument for the resource
     * string.
     */
    public synchronized void cancelled(CancellationSource cancellationSource) {
        setMessage(
                TaskLevelId.ERROR,
                TaskEventId.EVENT_BACKUP_CANCELLED,
                "runner.backup.cancelled",
                cancellationSource.toValue());
    }

    public synchronized void skipped() {
        setMessage(TaskLevelId.WARNING, TaskEventId.EVENT_BACKUP_SKIPPED, "runner.backup.skipped");
    }

    private synchronized void failed() {
        setMessage(TaskLevelId.ERROR, TaskEventId.EVENT_BACKUP_FAILED, "runner.backup.failed");
    }

    /**
     * Must be called once the task ends. Closing without an earlier outcome sends the failed
     * message first, so every closed messenger ends with some outcome.
     */
    @Override
    public synchronized void close() {
        // No final outcome was reported, so the backup counts as failed
        if (!messageSet) {
            failed();
        }
        // The messengers are closed only after the final message has been sent to them.
        Runnables.runAll(messengers, m -> m::close);
    }

    /**
     * The flag is set before sending, so the outcome counts as recorded even if a messenger's
     * `setMessage` throws.
     */
    private void setMessage(TaskLevelId level, TaskEventId eventId, String key, String... args) {
        messageSet = true;
        send(level, eventId, key, args);
    }

    /**
     * Each messenger receives the same level, event id, resource key and arguments, in list order.
     */
    private void send(TaskLevelId level, TaskEventId eventId, String key, String... args) {
        messengers.forEach(tm -> tm.setMessage(level, eventId, key, args));
    }
}
