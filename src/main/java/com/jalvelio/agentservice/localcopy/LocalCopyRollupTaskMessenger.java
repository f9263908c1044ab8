/*
 * Fans each rollup status message out to every task messenger in the list and makes sure an
 * outcome is always reported. started sends its opening event through send, which leaves
 * messageSet alone; completed and cancelled go through setMessage, which sets the flag before
 * sending. close checks the flag before closing the messengers, so a messenger closed without
 * completed or cancelled ends with the failed event. The public methods are synchronized, so a
 * flag update and its sends happen together.
 */
package com.jalvelio.agentservice.localcopy;

import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.Runnables;
import com.jalvelio.messages.TaskEventId;
import com.jalvelio.messages.TaskLevelId;
import com.jalvelio.messages.TaskMessenger;

import java.util.List;

class LocalCopyRollupTaskMessenger implements AutoCloseable {
    private final List<TaskMessenger> messengers;
    /**
     * Becomes true once any outcome message is sent and is never reset; close reads it to decide
     * whether failure must still be reported.
     */
    private boolean messageSet;

    LocalCopyRollupTaskMessenger(List<TaskMessenger> messengers) {
        this.messengers = messengers;
    }

    /**
     * The switch has no default branch, so an invocation type other than MANUAL or AUTO sends
     * nothing.
     */
    public synchronized void started(LocalCopyRollupInvocationType invocationType) {
        switch (invocationType) {
            case MANUAL:
                send(TaskLevelId.INFO, TaskEventId.EVENT_ROLLUP_STARTED_MANUAL, "runner.rollup.started.manual");
                break;
            case AUTO:
                send(TaskLevelId.INFO, TaskEventId.EVENT_ROLLUP_STARTED_AUT0, "runner.rollup.started.auto");
                break;
        }
    }

    void setAccountInfo(String uuid, String subUuid) {
        messengers.forEach(m -> m.setAccountInfo(uuid, subUuid));
    }

    private synchronized void completed() {
        setMessage(TaskLevelId.INFO,TaskEventId.EVENT_ROLLUP_COMPLETED, "runner.rollup.completed");
    }

    private synchronized void warnings() {
        setMessage(TaskLevelId.WARNING, TaskEventId.EVENT_ROLLUP_WARNINGS, "runner.rollup.warnings");
    }

    private synchronized void errors() {
        setMessage(TaskLevelId.WARNING, TaskEventId.EVENT_ROLLUP_ERRORS, "runner.rollup.errors");
    }

    private synchronized void warningsAndErrors() {
        setMessage(TaskLevelId.WARNING, TaskEventId.EVENT_ROLLUP_WARNINGS_AND_ERRORS, "runner.rollup.warnings.and.errors");
    }

    /**
     * Maps the two flags to one of four outcomes. For example, hasWarnings true and hasErrors
     * false sends the warnings event at WARNING level; errors alone are also sent at WARNING, not
     * ERROR.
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
     * The cancellation source is passed on as the single message argument, in the string form
     * given by toValue.
     */
    public synchronized void cancelled(CancellationSource cancellationSource) {
        setMessage(TaskLevelId.ERROR, TaskEventId.EVENT_ROLLUP_CANCELLED, "runner.rollup.cancelled", cancellationSource.toValue());
    }

    private synchronized void failed() {
        setMessage(TaskLevelId.ERROR, TaskEventId.EVENT_ROLLUP_FAILED, "runner.rollup.failed");
    }

    @Override
    public synchronized void close() {
        if (!messageSet) {
            // No final message was reported, so report the rollup as failed.
            failed();
        }
        Runnables.runAll(messengers, m -> m::close);
    }

    /**
     * Each call sends its message, so calling more than one outcome method sends several; the flag
     * only records that at least one was sent.
     */
    private void setMessage(TaskLevelId level, TaskEventId eventId, String key, String... args) {
        messageSet = true;
        send(level, eventId, key, args);
    }

    private void send(TaskLevelId level, TaskEventId eventId, String key, String... args) {
        messengers.forEach(tm -> tm.setMessage(level, eventId, key, args));
    }
}
