package com.jalvelio.common.shell;

/**
 * A process started by a {@link Shell}.
 */
public class ShellProcess {

    private final Process process;
    private final Thread outputLogger;

    ShellProcess(Process process, Thread outputLogger) {
        this.process = process;
        this.outputLogger = outputLogger;
    }

    public boolean isRunning() {
        return process.isAlive();
    }

    /** The exit value; the process must have ended. */
    public int exitValue() {
        return process.exitValue();
    }

    /** Kills the process and the processes it started. */
    public void destroy() {
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }

    /** Waits until all of the process's output was logged. */
    void awaitOutput() throws InterruptedException {
        outputLogger.join();
    }
}
