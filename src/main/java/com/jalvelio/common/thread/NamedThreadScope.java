/*
 * Renames the calling thread until close restores the name it had before, so a try-with-resources
 * block bounds the change.
 */
package com.jalvelio.common.thread;

public class NamedThreadScope implements AutoCloseable {
    private final Thread thread;
    private final String previousName;

    public NamedThreadScope(String name) {
        thread = Thread.currentThread();
        previousName = thread.getName();
        thread.setName(name);
    }

    @Override
    public void close() {
        thread.setName(previousName);
    }
}
