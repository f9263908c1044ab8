/*
 * Each method forwards to Thread for the calling thread, through the single INSTANCE that the
 * private constructor allows; newDaemonThread reuses newThread before setting the daemon flag.
 */
package com.jalvelio.common.thread;

/**
 * Wrapper around the static and current-thread operations of Thread.
 */
public class ThreadControl {
    public static final ThreadControl INSTANCE = new ThreadControl();

    private ThreadControl() {
    }

    public void sleep(long milliseconds) throws InterruptedException {
        Thread.sleep(milliseconds);
    }

    public Thread currentThread() {
        return Thread.currentThread();
    }

    /**
     * Reads and clears the calling thread's interrupt flag, so a second call right after returns
     * false unless it is interrupted again.
     */
    public boolean interrupted() {
        return Thread.interrupted();
    }

    public void interrupt() {
        interrupt(currentThread());
    }

    private void interrupt(Thread thread) {
        thread.interrupt();
    }

    public Thread newThread(Runnable runnable, String name) {
        return new Thread(runnable, name);
    }

    /** As newThread, marked daemon so it keeps no process alive. */
    public Thread newDaemonThread(Runnable runnable, String name) {
        Thread thread = newThread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    public void yield() {
        Thread.yield();
    }

    /**
     * Reads the same flag without clearing it, unlike interrupted.
     */
    public boolean isInterrupted() {
        return Thread.currentThread().isInterrupted();
    }
}
