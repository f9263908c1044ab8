package com.jalvelio.messages;

/**
 * The level of a task message. getValue is the value stored for the tray; 0 there means no
 * message.
 */
public enum TaskLevelId {
    INFO(1), WARNING(2), ERROR(3);

    private final int value;

    TaskLevelId(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
