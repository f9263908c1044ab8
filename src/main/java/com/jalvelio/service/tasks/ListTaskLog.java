package com.jalvelio.service.tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the lines in memory. Lines are written by the logging threads and read by the web
 * requests, so every access is synchronized.
 */
public class ListTaskLog implements TaskLog {
    private final List<String> messages = new ArrayList<>();

    @Override
    public synchronized void log(String message) {
        messages.add(message);
    }

    @Override
    public synchronized int getMessageCount() {
        return messages.size();
    }

    @Override
    public synchronized String getMessage(int index) {
        return messages.get(index);
    }
}
