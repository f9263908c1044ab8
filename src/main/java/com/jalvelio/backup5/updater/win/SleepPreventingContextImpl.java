/*
 * Runs an UpdateToolkit process alongside the update and shuts it down in order on close. The
 * caller starts this thread. Its run method starts two gobbler threads that log the process's
 * stdout and stderr, then writes a line to the process's stdin once per second until the process
 * exits or the thread is interrupted. close stops that loop, closes stdin, gives the process five
 * seconds to exit before destroying it, then closes the output streams and joins the gobblers.
 */
package com.jalvelio.backup5.updater.win;

import com.jalvelio.backup5.updater.SleepPreventingContext;
import com.jalvelio.backup5.updater.util.Logger;
import com.jalvelio.backup5.updater.util.LoggerOutput;
import com.jalvelio.backup5.updater.util.Output;
import com.jalvelio.backup5.updater.util.OutputGobbler;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the UpdateToolkit process busy while the update runs and shuts it down on close.
 */
class SleepPreventingContextImpl extends Thread implements SleepPreventingContext
{
    private final Process process;
    private final Logger logger;

    /**
     * These drain the child's output pipes so the child is not left writing to a pipe nobody
     * reads; they are created here but started only in run.
     */
    private final Thread
            stdoutThread,
            stderrThread;

    SleepPreventingContextImpl(final Process process, final Logger logger)
    {
        this.process = process;
        this.logger = logger;

        final Output output = new LoggerOutput(logger);

        this.stdoutThread = new Thread(
                new OutputGobbler(process.getInputStream(), "STDOUT", output, logger),
                "STDOUT Consumer"
        );

        this.stderrThread = new Thread(
                new OutputGobbler(process.getErrorStream(), "STDERR", output, logger),
                "STDERR Consumer"
        );
    }

    @Override
    public void run()
    {
        this.stdoutThread.start();
        this.stderrThread.start();

        // This writer is not closed here; close() closes the underlying stdin stream directly.
        final PrintWriter uptkWriter = new PrintWriter(this.process.getOutputStream());

        this.logger.info("SleepPreventingContext: Started UpdateToolkit successfully.");

        try {
            // waitFor with a timeout returns false while the process is still alive, so one line
            // is written per second until it exits or close() interrupts this thread.
            while (!this.process.waitFor(1_000, TimeUnit.MILLISECONDS)) {
                uptkWriter.println("Waiting while update busy...");
                uptkWriter.flush();
            }
        }
        catch (final InterruptedException e) {
            // Restores the interrupt flag and pushes out any buffered line before run ends.
            Thread.currentThread().interrupt();
            uptkWriter.flush();
        }
    }

    @Override
    public void close()
    {
        this.logger.info("SleepPreventingContext: Closing UpdateToolkit.");

        // Interrupts the stdin writer loop in run before stdin is closed below.
        interrupt();

        closeStream(this.process.getOutputStream(), "UpdateToolkit STDIN");
        // Stdout and stderr are closed only after the process is gone or killed, so the gobblers
        // can read its last output until then.
        waitForProcessExit();

        closeStream(this.process.getInputStream(), "UpdateToolkit STDOUT");
        closeStream(this.process.getErrorStream(), "UpdateToolkit STDERR");

        // Each join waits at most one second.
        joinOn(this.stdoutThread, "UpdateToolkit STDOUT", 1_000);
        joinOn(this.stderrThread, "UpdateToolkit STDERR", 1_000);
    }

    private void waitForProcessExit()
    {
        try {
            this.logger.info("SleepPreventingContext: Waiting for UpdateToolkit to exit.");

            // If the process is still running after five seconds, it is killed rather than left
            // behind.
            if (this.process.waitFor(5_000, TimeUnit.MILLISECONDS)) {
                this.logger.info("SleepPreventingContext: UpdateToolkit exited successfully.");
            }
            else {
                this.logger.warn("SleepPreventingContext: The UpdateToolkit process did not exit as expected. Destroying forcibly.");
                this.process.destroyForcibly();
            }
        }
        catch (final InterruptedException e) {
            Thread.currentThread().interrupt();

            this.logger.warn("SleepPreventingContext: Wait for the UpdateToolkit process got interrupted. Destroying forcibly.", e);
            this.process.destroyForcibly();
        }
    }

    /**
     * If the calling thread is interrupted while waiting, its flag is restored and the target
     * thread is interrupted instead.
     */
    private void joinOn(final Thread thread, final String name, final int millis)
    {
        try {
            thread.join(millis);
            this.logger.info(MessageFormat.format("SleepPreventingContext: Joined successfully on {0} thread.", name));
        }
        catch (final InterruptedException e) {
            Thread.currentThread().interrupt();
            this.logger.warn(MessageFormat.format("SleepPreventingContext: Could not join on {0} thread. Interrupting...", name), e);
            thread.interrupt();
        }
    }

    /**
     * A failure to close is logged and swallowed, so close() always goes on to its next step.
     */
    private void closeStream(final Closeable stream, final String name)
    {
        try {
            this.logger.info(MessageFormat.format("SleepPreventingContext: Closing {0} stream.", name));
            stream.close();
        }
        catch (final IOException e) {
            this.logger.warn(MessageFormat.format("SleepPreventingContext: Could not close {0} stream.", name));
        }
    }
}
