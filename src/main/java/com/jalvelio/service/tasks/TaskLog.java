package com.jalvelio.service.tasks;

/**
 * The log lines of one task, read by index. Each line starts with its level prefix ("M:", "W:"
 * or "E:").
 */
public interface TaskLog {

    void log(String message);

    int getMessageCount();

    String getMessage(int index);

    /**
     * A log that holds no lines and keeps none.
     */
    static TaskLog empty() {
        return new TaskLog() {
            @Override
            public void log(String message) {
                // nothing is kept
            }

            @Override
            public int getMessageCount() {
                return 0;
            }

            @Override
            public String getMessage(int index) {
                throw new IndexOutOfBoundsException("Index: " + index + ", Size: 0");
            }
        };
    }
}
