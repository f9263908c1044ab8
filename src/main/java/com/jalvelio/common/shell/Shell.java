/*
 * Starts external commands as operating system processes. Each command line is logged with masked
 * arguments, and each process's merged output is logged line by line from a daemon thread. exec
 * starts and records a process. shellProcess builds on exec: it polls the process every 100 ms
 * until it ends, kills it on cancellation or timer expiry, and waits until its output is fully
 * logged. Every started process stays in a list shared by exec and close, both synchronized, so
 * close can kill whatever is still running.
 */
package com.jalvelio.common.shell;

import static com.google.common.base.Preconditions.checkNotNull;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.CancelledException;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TimeExpiredException;
import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;

import com.google.common.collect.ImmutableSet;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Runs commands as processes, in a working directory when one is given, and logs their command
 * lines and output under a prefix. Arguments that start with one of the masked prefixes (e.g.
 * "/PASSWORD=") are logged with their value hidden. Closing kills the processes still running.
 */
public class Shell implements AutoCloseable {

    private static final Logger LOGGER = LoggerFactory.getLogger(Shell.class);
    /**
     * Pause between checks of a running process, used both while waiting for a result and while
     * waiting for a killed process to end.
     */
    private static final long POLL_MILLIS = 100L;

    private final StringResource strRes;
    private final String logPrefix;
    private final File workingDirectory;
    private final IssueHandler issueHandler;
    private final Set<String> maskProperties;
    /**
     * Every process started by exec, kept until close clears the list; finished processes are not
     * removed before that.
     */
    private final List<ShellProcess> processes = new ArrayList<>();

    public Shell(StringResource strRes, String logPrefix, Set<String> maskProperties) {
        // With no working directory, processes start in the JVM's current directory, and the
        // issues met are dropped.
        this(strRes, logPrefix, null, IssueHandler.empty(), maskProperties);
    }

    public Shell(StringResource strRes, String logPrefix, File workingDirectory, IssueHandler issueHandler,
                 Set<String> maskProperties) {
        this.strRes = checkNotNull(strRes, "strRes");
        this.logPrefix = checkNotNull(logPrefix, "logPrefix");
        this.workingDirectory = workingDirectory;
        this.issueHandler = checkNotNull(issueHandler, "issueHandler");
        // Copied into an immutable set; a null set or a null entry throws here.
        this.maskProperties = ImmutableSet.copyOf(maskProperties);
    }

    /** Starts the command line through the system's command interpreter. */
    public ShellProcess exec(String cmdLine) throws ShellProcessInvocationException {
        return SystemUtils.IS_OS_WINDOWS ? exec("cmd.exe", "/c", cmdLine) : exec("/bin/sh", "-c", cmdLine);
    }

    public synchronized ShellProcess exec(String... cmdLine) throws ShellProcessInvocationException {
        // The masked, space-joined form is used for the log and for the exception message; the
        // process itself gets the unmasked arguments.
        String logged = Arrays.stream(cmdLine).map(this::mask).collect(Collectors.joining(" "));
        LOGGER.info("{} {}", logPrefix, logged);
        // Standard error is merged into standard output, so the single reader thread drains both.
        ProcessBuilder builder = new ProcessBuilder(cmdLine).redirectErrorStream(true);
        if (workingDirectory != null) {
            builder.directory(workingDirectory);
        }
        Process process;
        try {
            process = builder.start();
        } catch (IOException | RuntimeException ex) {
            // Start failures are wrapped with the masked command line, including runtime errors
            // such as an empty command.
            throw new ShellProcessInvocationException(logged, ex);
        }
        Thread outputLogger = new Thread(() -> logOutput(process), "shell-output " + logPrefix);
        // Daemon, so a reader left on an output that never ends does not keep the JVM from
        // exiting.
        outputLogger.setDaemon(true);
        outputLogger.start();
        ShellProcess shellProcess = new ShellProcess(process, outputLogger);
        processes.add(shellProcess);
        return shellProcess;
    }

    /**
     * Runs the command to its end and returns its exit code. On cancellation the process is
     * killed, the cancellation issue handled and CancelledException thrown.
     */
    public Integer shellProcess(String[] cmdLine, CancellationToken cancellationToken, Supplier<Issue> cancelledIssue)
            throws ShellProcessInvocationException, InterruptedException {
        try {
            return shellProcess(cmdLine, cancellationToken, cancelledIssue, TimeoutTimer.DISABLED);
        } catch (TimeExpiredException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** As above; the process is also killed when the timer expires, with TimeExpiredException. */
    public Integer shellProcess(String[] cmdLine, CancellationToken cancellationToken, Supplier<Issue> cancelledIssue,
                                TimeoutTimer timer)
            throws ShellProcessInvocationException, InterruptedException, TimeExpiredException {
        ShellProcess process = exec(cmdLine);
        while (process.isRunning()) {
            // Cancellation is checked before the timer, so when both apply the cancellation path
            // is taken.
            if (cancellationToken.isCancelled()) {
                stop(process);
                // The issue is built only on cancellation and passed to the issue handler, and its
                // formatted text becomes the exception message.
                Issue issue = cancelledIssue.get();
                issueHandler.handle(issue);
                throw new CancelledException(issue.format(strRes));
            }
            if (timer.expired()) {
                stop(process);
                throw new TimeExpiredException(logPrefix + " timed out after " + timer.getTimeoutInMillis() + " ms");
            }
            // An interrupt during this sleep propagates as InterruptedException while the process
            // keeps running.
            Thread.sleep(POLL_MILLIS);
        }
        // The process has ended, but its last output may still be in the reader thread. Joining
        // that thread makes the log complete before the exit code is returned.
        process.awaitOutput();
        return process.exitValue();
    }

    private static void stop(ShellProcess process) throws InterruptedException {
        process.destroy();
        // Waits with no limit until the killed process has ended.
        while (process.isRunning()) {
            Thread.sleep(POLL_MILLIS);
        }
    }

    /**
     * Replaces everything after the first matching prefix. For example, with prefix /PASSWORD= the
     * argument /PASSWORD=abc is logged as /PASSWORD=****. Matching is by exact, case-sensitive
     * prefix.
     */
    private String mask(String argument) {
        for (String property : maskProperties) {
            if (argument.startsWith(property)) {
                return property + "****";
            }
        }
        return argument;
    }

    private void logOutput(Process process) {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream(), Charset.defaultCharset()))) {
            String line;
            // Reads until the process closes its output, which normally happens when it ends.
            while ((line = reader.readLine()) != null) {
                LOGGER.info("{} {}", logPrefix, line);
            }
        } catch (IOException ex) {
            // A read failure, for example after the stream is closed, ends logging with a debug
            // message.
            LOGGER.debug("{} output ended", logPrefix, ex);
        }
    }

    /** Kills the processes of this shell that are still running. */
    @Override
    public synchronized void close() {
        // Kills only the processes still alive and does not wait for them to end. The list is then
        // emptied, so a second close does nothing.
        for (ShellProcess process : processes) {
            if (process.isRunning()) {
                LOGGER.warn("{} killing process still running", logPrefix);
                process.destroy();
            }
        }
        processes.clear();
    }
}
