/*
 * Forwards every TaskMessenger call to a list of messengers, and also sends completion,
 * cancellation and failure to the AnalysisMessenger in a shared Holder if one is set at that
 * moment. An outcome reported before the holder is set reaches only the list and is never resent.
 * For the analysis side only, a failure without a reason gets a text looked up from a resource
 * key, while the list still receives the original failure.
 */
package com.jalvelio.service.tasks;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.message.TaskCancellation;
import com.jalvelio.common.message.TaskCompletion;
import com.jalvelio.common.message.TaskFailure;
import com.jalvelio.messages.TaskEventId;
import com.jalvelio.messages.TaskInvocationType;
import com.jalvelio.messages.TaskLevelId;
import com.jalvelio.messages.TaskMessenger;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Sends the lifecycle of a run to every messenger, and its outcome to the platform's analysis once
 * the run's account is resolved.
 */
public abstract class AnalysisReportingTaskMessenger implements TaskMessenger {
    private final List<TaskMessenger> messengers;
    private final AnalysisMessenger.Holder analysisMessengerHolder;
    private final StringResource strRes;
    /**
     * Used as a key passed to strRes.getString when a failure arrives, not as literal text.
     */
    private final String failedKey;

    /**
     * @param failedKey the text sent to the platform for a failure that gave no reason
     */
    protected AnalysisReportingTaskMessenger(List<TaskMessenger> messengers, AnalysisMessenger.Holder analysisMessengerHolder,
                                             StringResource strRes, String failedKey) {
        this.messengers = messengers;
        this.analysisMessengerHolder = analysisMessengerHolder;
        this.strRes = strRes;
        this.failedKey = failedKey;
    }

    @Override
    public void setAccountInfo(String key, String value) {
        // Account info goes only to the list; the analysis messenger never receives it.
        messengers.forEach(m -> m.setAccountInfo(key, value));
    }

    @Override
    public void setMessage(TaskLevelId level, TaskEventId taskEventId, String message, String... args) {
        messengers.forEach(m -> m.setMessage(level, taskEventId, message, args));
    }

    @Override
    public void started(TaskInvocationType invocationType) {
        messengers.forEach(m -> m.started(invocationType));
    }

    @Override
    public void completed(TaskCompletion completion) {
        messengers.forEach(m -> m.completed(completion));
        // The holder is read at each outcome call, so whether the analysis side hears of a run
        // depends on when set was called.
        analysisMessengerHolder.get().ifPresent(m -> m.completed(completion));
    }

    @Override
    public void cancelled(TaskCancellation cancellation) {
        messengers.forEach(m -> m.cancelled(cancellation));
        analysisMessengerHolder.get().ifPresent(m -> m.cancelled(cancellation));
    }

    @Override
    public void failed(TaskFailure failure) {
        messengers.forEach(m -> m.failed(failure));
        // For example, a failure with a null reason and 1500 ms elapsed reaches the analysis
        // messenger as a new TaskFailure(1500, text of failedKey).
        TaskFailure reported = failure.getReason() != null ? failure
                : new TaskFailure(failure.getElapsedTimeInMillis(), strRes.getString(failedKey));
        analysisMessengerHolder.get().ifPresent(m -> m.failed(reported));
    }

    @Override
    public void close() {
        // Only the listed messengers are closed; the analysis messenger in the holder is left
        // alone.
        messengers.forEach(TaskMessenger::close);
    }

    /**
     * Reports the outcome of a run to the platform.
     */
    public interface AnalysisMessenger {

        void completed(TaskCompletion completion);

        void cancelled(TaskCancellation cancellation);

        void failed(TaskFailure failure);

        /**
         * Empty until the run's account is resolved; shared by all messengers of one run.
         */
        class Holder {
            /**
             * The AtomicReference lets a set call on one thread be seen by outcome calls on
             * another, since one holder is shared by all messengers of a run.
             */
            private final AtomicReference<AnalysisMessenger> messenger = new AtomicReference<>();

            public void set(AnalysisMessenger analysisMessenger) {
                messenger.set(analysisMessenger);
            }

            public Optional<AnalysisMessenger> get() {
                return Optional.ofNullable(messenger.get());
            }
        }
    }
}
