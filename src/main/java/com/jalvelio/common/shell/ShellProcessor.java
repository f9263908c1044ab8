package com.jalvelio.common.shell;

import com.google.common.io.CharStreams;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Runs a command to its end and hands back its output, for system tools such as mount, lvm or
 * snapshot. The key names the command in the log.
 */
public class ShellProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShellProcessor.class);

    /**
     * The command could not be run (the cause is a ShellProcessInvocationException), was
     * interrupted, or ended with a non-zero exit code.
     */
    public static class ShellProcessException extends RuntimeException {
        public ShellProcessException(String message, Throwable cause) {
            super(message, cause);
        }

        public ShellProcessException(String message) {
            super(message);
        }
    }

    /** The output of the command; a non-zero exit code throws ShellProcessException. */
    public String process(String key, String... command) {
        ProcessResult result = run(key, command);
        if (result.getExitCode() != 0) {
            throw new ShellProcessException(key + " exited with code " + result.getExitCode() + ": " + result.getOutput());
        }
        return result.getOutput();
    }

    /** The exit code and output of the command, whatever the exit code, for tools that report by it. */
    public ProcessResult processAllowSpecialExitCodes(String key, String... command) {
        return run(key, command);
    }

    private ProcessResult run(String key, String... command) {
        LOGGER.debug("{} {}", key, String.join(" ", command));
        Process process;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (IOException | RuntimeException ex) {
            throw new ShellProcessException(key, new ShellProcessInvocationException(String.join(" ", command), ex));
        }
        try (Reader reader = new InputStreamReader(process.getInputStream(), Charset.defaultCharset())) {
            String output = CharStreams.toString(reader);
            return new ProcessResult(process.waitFor(), output);
        } catch (IOException ex) {
            process.destroyForcibly();
            throw new ShellProcessException(key, ex);
        } catch (InterruptedException ex) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new ShellProcessException(key, ex);
        }
    }
}
