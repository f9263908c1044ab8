package com.jalvelio.messages;

import com.jalvelio.common.message.TaskCancellation;
import com.jalvelio.common.message.TaskCompletion;
import com.jalvelio.common.message.TaskFailure;

public interface TaskMessenger extends AutoCloseable {
    void setAccountInfo(String key, String value);

    void setMessage(TaskLevelId level, TaskEventId taskEventId, String message, String... args);

    /*
     * The outcome of a task. A messenger that reports only the messages above leaves these out.
     */

    default void started(TaskInvocationType invocationType) {
    }

    default void completed(TaskCompletion completion) {
    }

    default void cancelled(TaskCancellation cancellation) {
    }

    default void failed(TaskFailure failure) {
    }

    /**
     * Narrows close to throw no checked exception, so try-with-resources needs no catch.
     */
    @Override
    default void close() {
    }
}
