package com.jalvelio.messages;

public interface TaskMessenger extends AutoCloseable {
    void setAccountInfo(String key, String value);

    void setMessage(TaskLevelId level, TaskEventId taskEventId, String message, String... args);

    /**
     * Narrows close to throw no checked exception, so try-with-resources needs no catch.
     */
    @Override
    void close();
}
