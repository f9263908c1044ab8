/*
 * Mutable progress message with a position and a total, filled through setters. Nothing here
 * relates the two numbers, so a reader computing a fraction, say position 25 of total 100 giving
 * 25%, needs its own guard for a total of 0.
 */
package com.jalvelio.dto.tasks;

public class ActivityInfo {
    private String message;
    private long position;
    private long total;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }
}
