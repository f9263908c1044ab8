package com.jalvelio.service.tasks;

/**
 * Where a task's log goes while it runs: attached when the task starts, closed when it ends.
 */
public interface TaskLogConfiguration extends AutoCloseable {

    /**
     * The lines kept in memory for the task's log page.
     */
    TaskLog getMemoryLog();

    /**
     * Starts logging for the task started at the given date (epoch milliseconds).
     */
    void attach(long date);

    boolean isAttached();

    @Override
    void close();
}
