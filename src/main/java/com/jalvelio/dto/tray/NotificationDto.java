/*
 * An immutable tray notification: a timestamp, a level and a message, built by Jackson through the
 * annotated constructor. The nested NotificationLevel maps each level to a number and back, for
 * storing it in settings.
 */
package com.jalvelio.dto.tray;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The message the tray icon shows.
 */
public class NotificationDto {

    public enum NotificationLevel {
        /**
         * The numbers run 1 to 3 in rising severity.
         */
        INFO(1), WARNING(2), ERROR(3);

        private final int value;

        NotificationLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /** The level stored in the settings as a number. */
        public static NotificationLevel fromValue(int value) {
            // Linear search over the three levels; for example, fromValue(2) returns WARNING.
            for (NotificationLevel level : values()) {
                if (level.value == value) {
                    return level;
                }
            }
            // Any number with no matching level, such as 0 or 4, throws instead of returning null.
            throw new IllegalArgumentException("unknown notification level: " + value);
        }
    }

    private final long timeStamp;
    private final NotificationLevel level;
    private final String message;

    @JsonCreator
    public NotificationDto(@JsonProperty("timeStamp") long timeStamp,
                           @JsonProperty("level") NotificationLevel level,
                           @JsonProperty("message") String message) {
        this.timeStamp = timeStamp;
        this.level = level;
        this.message = message;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public NotificationLevel getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }
}
