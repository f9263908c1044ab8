/*
 * Runs a caller-supplied PowerShell command that pipes its result through format-list into a UTF-8
 * file in a temp folder, then reads that file back and turns the list text into JSON. getInfo
 * builds the command line, runs it in a shell under the cancellation token and a timeout, and
 * records telemetry with the exit code and duration whatever the outcome. The conversion goes
 * through mapToJson, which splits the file into records on blank lines, then entryToJson, which
 * rejoins wrapped lines through fixWrapping and turns each key and value pair into JSON strings
 * through fixEntries.
 */
package com.jalvelio.service.system;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TimeExpiredException;
import com.jalvelio.common.TimeoutTimer;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.shell.Shell;
import com.jalvelio.common.shell.ShellFactory;
import com.jalvelio.common.shell.ShellProcessInvocationException;
import com.jalvelio.service.script.Powershell;
import com.google.common.base.Charsets;
import com.google.common.base.Stopwatch;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.talrotro.telemetry.TelemetryOperations;
import com.talrotro.telemetry.TelemetrySession;

import java.io.IOException;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provider which runs system information commands through PowerShell and converts their output to JSON.
 */
public class SystemInfoProviderService implements SystemInfoProvider {
    /**
     * Thrown when the system info shell returns a non-zero exit code
     */
    public static class CommandException extends Exception { }

    private static final Logger LOGGER = LoggerFactory.getLogger(SystemInfoProviderService.class);

    private static final String EVENT_NAME = "Gathering system information";

    private final ShellFactory shellFactory;
    private final StringResource strRes;
    private final Powershell powershell;
	private final CancellationToken cancellationToken;
	private final FileService fileService;
    private final Path tempLocation;
    private final Duration timeoutDuration;
    private final TelemetrySession telemetrySession;

    SystemInfoProviderService(
        final ShellFactory shellFactory,
        final StringResource strRes,
        final Powershell powershell,
		final CancellationToken cancellationToken,
		final FileService fileService,
        final Path tempLocation,
        final Duration timeoutDuration,
        final TelemetrySession telemetrySession)
    {
        this.shellFactory = shellFactory;
        this.strRes = strRes;
        this.powershell = powershell;
        this.cancellationToken = cancellationToken;
        this.fileService = fileService;
        this.tempLocation = tempLocation;
        this.timeoutDuration = timeoutDuration;
        this.telemetrySession = telemetrySession;
    }

    /**
     * Runs a PowerShell command, writes its formatted output to a file in the temp location
     * and returns that output converted to JSON.
     *
     * @param command The command to run in powershell.
     * @return systemInfo or empty if failed
     * @throws CommandException if the shell returns a non-zero exit code
     */
    @Override
    public Optional<byte []> getInfo(final String command, final SystemInfoType taskType) throws CommandException {
        try (TelemetryOperations op = telemetrySession.startOperation(EVENT_NAME)) {
            // Starts at -1 so the telemetry in finally reports -1 when the shell cannot be created
            // or the process fails before an exit code is returned.
            Integer exitCode = -1;
            final Stopwatch stopwatch = Stopwatch.createStarted();

            try (Shell shell = shellFactory.createShell(strRes.getString("system.info.prefix"))) {
                String filename = taskType.getFileName();
                // The Java escapes leave a backslash and a quote on each side of the output path
                // in the final string, and the 4096 width keeps out-file from wrapping most values
                // onto extra lines.
                final String cmdLineArgs = MessageFormat.format("{0} | format-list | out-file -width 4096 -encoding UTF8 \\\"{1}\\\"",
                    command,
                    tempLocation.resolve(filename).toString() );

                // Run the shell process and wait for it to finish (with timeout)
                exitCode = shell.shellProcess(powershell.getPowershellCommand(cmdLineArgs), cancellationToken,
                    () -> Issue.error("system.info.cancelled"),
                    new TimeoutTimer(timeoutDuration.toMillis()));
                // CommandException is not one of the caught types, so it leaves the method, but
                // the shell is still closed and finally still records the non-zero code.
                if (exitCode != 0) {
                    throw new CommandException();
                }

                // Return the bytes of the output file. Optional.empty if IOException.
                return getBytes(filename);

            } catch (ShellProcessInvocationException | InterruptedException | TimeExpiredException ex) {
                // These failures are logged and reported as an empty result rather than thrown,
                // unlike a non-zero exit code.
                LOGGER.error(strRes.format("system.info.error.0.1", taskType.getTaskName(), ex.getMessage()), ex);
                return Optional.empty();
            } finally {
                // Runs on every path, including a normal return and a thrown CommandException, so
                // each call emits one event named after the task.
                final Map<String, String> properties = Maps.newHashMap();
                properties.put("result code", exitCode.toString());

                final Map<String, Double> metrics = Maps.newHashMap();
                metrics.put("duration (ms)", Long.valueOf(stopwatch.elapsed(TimeUnit.MILLISECONDS)).doubleValue());
                op.trackEvent(taskType.getTaskName(), properties, metrics);
            }
        }
    }

    /**
     * Transform the output file into bytes. Optional.empty if IOException.
     */
    private Optional<byte[]> getBytes(final String filename) {
        // Get the output file and map it to a JSON array.
        try {
            // A missing output file gives an empty result instead of an error.
            if (!fileService.exists(tempLocation.resolve(filename))) {
                LOGGER.debug("json not found");
                return Optional.empty();
            }
            return Optional.of(mapToJson(tempLocation.resolve(filename)));
        } catch (IOException ex) {
            final String errMsg = MessageFormat.format(strRes.getString("json.failed.read.0"), filename);
            LOGGER.error(errMsg, ex);
            return Optional.empty();
        }
    }

    private byte[] mapToJson(final Path path) throws IOException {
        // format-list output separates records by blank lines, so the regex, which accepts both
        // CRLF and LF endings, splits the text into one block per record; blocks that are empty or
        // hold only a byte-order mark are dropped.
        final String json = Arrays.stream(new String(fileService.readAllBytes(path), Charsets.UTF_8).split("\r?\n\r?\n"))
            .filter(x -> !Strings.isNullOrEmpty(x) && !x.equals("\ufeff"))
            .map(this::entryToJson)
            .collect(Collectors.joining(","));
        // For example, the lines "Name : a" and "Size : 5", a blank line, then "Name : b" become
        // [{"Name":"a","Size":"5"},{"Name":"b"}].
        return MessageFormat.format("[{0}]", json).getBytes(Charsets.UTF_8);
    }

    private String entryToJson(final String entry) {
        final String json = Arrays.stream(fixWrapping(entry).split("\r?\n"))
            .filter(x -> !Strings.isNullOrEmpty(x))
            .map(this::fixEntries)
            .collect(Collectors.joining(","));
        // The quoted braces make MessageFormat emit literal { and } around the joined pairs
        // instead of reading them as a placeholder.
        return MessageFormat.format("'{'{0}'}'", json);
    }

    /**
     * Each line containing a colon starts a new entry after a newline, and any other line is
     * trimmed and joined to the previous one with a space, so "Path : C:\a" followed by an
     * indented "b" becomes "Path : C:\a b". When the first line has a colon the result starts with
     * a newline, which entryToJson drops as an empty line. The combiner only runs on parallel
     * streams, and this stream is sequential.
     */
    private String fixWrapping(final String entry) {
        return Arrays.stream(entry.split("\r?\n")).reduce(new StringBuilder(),
            (strBuilder, next) -> {
                if (next.contains(":")) return strBuilder.append("\n").append(next);
                else return strBuilder.append(" ").append(next.trim());
            },
            (builder, next) -> builder)
            .toString();
    }

    private String fixEntries(final String x) {
        // The limit of 2 splits only at the first colon, so values such as drive paths keep their
        // own colons.
        return Arrays.stream(x.split(":", 2))
            .map(String::trim)
            .map( s -> s.replace("\\", "\\\\") )
            .map(s -> s.replace("\"", "\\\""))
            .map(s -> MessageFormat.format("\"{0}\"", s))
            .collect(Collectors.joining(":"));
    }
}
