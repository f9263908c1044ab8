/*
 * A progress reading, a position within a minimum-to-maximum range, with a message.
 */
package com.jalvelio.dto.tasks;

public class TaskProgress {
    private long minimum;
    private long maximum;
    /**
     * Nothing clamps the position to the range; for minimum 0, maximum 200 and position 50,
     * (position - minimum) / (maximum - minimum) gives 0.25.
     */
    private long position;
    private String message;

    public long getMinimum() {
        return minimum;
    }

    public void setMinimum(long minimum) {
        this.minimum = minimum;
    }

    public long getMaximum() {
        return maximum;
    }

    public void setMaximum(long maximum) {
        this.maximum = maximum;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
