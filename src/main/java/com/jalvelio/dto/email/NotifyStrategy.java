package com.jalvelio.dto.email;

public enum NotifyStrategy {
    ALWAYS(1), WARNINGS(2), FAILURES(3), NEVER(4);

    private final int id;

    NotifyStrategy(int id) {
        this.id = id;
    }

    /** Mail goes out for a task whose status id is at least this id; NEVER is above every status. */
    public int getId() {
        return id;
    }
}
