package com.jalvelio.service;

/**
 * How a task ended, as told in its notification. The ids are ordered like those of the
 * notification strategies: a notification goes out when the status id is at least the strategy's.
 */
public enum TaskStatus {
    COMPLETE(1),
    WARNINGS(2),
    FAILED(3);

    private final int id;

    TaskStatus(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
