/*
 * Runs programs found in the system binary directories and returns their standard output,
 * transformed by a function the caller supplies. findExecutable resolves a program name to a path.
 * The execute overloads all funnel into the array-and-transformer variant, which drains stdout and
 * stderr on two threads and waits for exit. It then either returns the result, throws
 * ProcessException for a non-zero exit, or throws IOException when reading either stream failed.
 */
package com.jalvelio.service.fsr.linux;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Exec {
    private static final Logger log = LoggerFactory.getLogger(Exec.class);

    @SuppressFBWarnings("DMI_HARDCODED_ABSOLUTE_FILENAME")
    public static Path findExecutable(String name) throws FileNotFoundException {
        // Directories are tried in this order and the first executable match wins, so a program in
        // /sbin shadows one of the same name in /usr/bin.
        Path[] path = new Path[] { Paths.get("/sbin"), Paths.get("/bin"), Paths.get("/usr/sbin"), Paths.get("/usr/bin") };
        for (Path p : path) {
            Path candidate = p.resolve(name);
            if (Files.isExecutable(candidate))
                return candidate;
        }
        // The message lists every searched directory, joined with commas.
        throw new FileNotFoundException(String.format("'%s' not found in %s", name,
                Stream.of(path).map(Object::toString).collect(Collectors.joining(", "))));
    }

    public static List<String> execute(Path executable, List<String> arguments) throws IOException, InterruptedException {
        return execute(executable, arguments.toArray(new String[0]));
    }

    public static List<String> execute(Path executable, String[] arguments) throws IOException, InterruptedException {
        // The default transformer collects stdout into a list with one entry per line.
        return execute(executable, arguments, lines -> lines.collect(Collectors.toList()));
    }

    public static <T> T execute(Path executable, List<String> arguments, Function<Stream<String>, T> outputTransformer)
            throws IOException, InterruptedException {
        return execute(executable, arguments.toArray(new String[0]), outputTransformer);
    }

    public static <T> T execute(Path executable, String[] arguments, Function<Stream<String>, T> outputTransformer)
            throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(Arrays.asList(arguments));
        // The executable path goes first, followed by the arguments unchanged. ProcessBuilder runs
        // them without a shell, so no quoting or globbing applies.
        cmd.add(0, executable.toString());
        log.trace("Executing {}", String.join(" ", cmd));

        ProcessBuilder b = new ProcessBuilder(cmd);
        Process proc = b.start();

        // Use two threads to concurrently read output streams
        AtomicReference<T> stdout = new AtomicReference<>();
        AtomicReference<Throwable> stdoutEx = new AtomicReference<>();
        // Both pipes are read while the process runs, so it cannot stall on a full output buffer
        // before waitFor returns.
        Thread outThread = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream(), Charset.defaultCharset()))) {
                // The transformer runs on this thread and receives the lines lazily. Any Throwable
                // raised by it or by the reader is kept for the checks after join.
                stdout.set(outputTransformer.apply(r.lines().peek(l -> log.trace("{}: stdout: [{}]", executable, l))));
            } catch (Throwable t) {
                stdoutEx.set(t);
            }
        });
        outThread.start();

        AtomicReference<String> stderr = new AtomicReference<>();
        AtomicReference<Throwable> stderrEx = new AtomicReference<>();
        Thread errThread = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(proc.getErrorStream(), Charset.defaultCharset()))) {
                // stderr is kept whole, with its lines joined by the platform separator, for use
                // in error messages.
                stderr.set(r.lines().peek(l -> log.trace("{}: stderr: [{}]", executable, l))
                        .collect(Collectors.joining(System.lineSeparator())));
            } catch (Throwable t) {
                stderrEx.set(t);
            }
        });
        errThread.start();

        int result = proc.waitFor();

        // make sure all output has been consumed before testing return values
        outThread.join();
        // Joining both readers after waitFor makes their results complete and visible before they
        // are read below.
        errThread.join();

        // Success needs exit code 0 and no failure on either reader; the returned value is null if
        // the transformer returned null.
        if (result == 0 && stdoutEx.get() == null && stderrEx.get() == null) {
            log.trace("Result: {}", stdout.get());
            return stdout.get();
        } else {
            if (result != 0) {
                // A non-zero exit takes precedence over reader failures, which are attached as
                // suppressed exceptions.
                ProcessException ex = new ProcessException("Error executing command '" + String.join(" ", cmd) + "', exit code=" + result + ", stderr=" + stderr.get(), result, stderr.get());
                if (stdoutEx.get() != null)
                    ex.addSuppressed(stdoutEx.get());
                if (stderrEx.get() != null)
                    ex.addSuppressed(stderrEx.get());
                throw ex;
            } else if (stdoutEx.get() != null) {
                IOException ex = new IOException(
                        "Error gathering stdout for command '" + String.join(" ", cmd) + "', exit code=" + result + ", stderr=" + stderr.get());
                if (stderrEx.get() != null)
                    ex.addSuppressed(stderrEx.get());
                throw ex;
            } else {
                // Only the stderr reader failed here.
                throw new IOException(
                        "Error gathering stderr for command '" + String.join(" ", cmd) + "', exit code=" + result + ", stderr=" + stderr.get());
            }
        }
    }

    /**
     * Subtype of IOException, so callers catching IOException also catch it; it also exposes the
     * exit code and collected stderr for inspection.
     */
    public static class ProcessException extends IOException {
        private final int exitCode;
        private final String stderr;

        public ProcessException(String message, int exitCode, String stderr) {
            super(message);
            this.exitCode = exitCode;
            this.stderr = stderr;
        }

        public int getExitCode() {
            return exitCode;
        }

        public String getStderr() {
            return stderr;
        }
    }
}
