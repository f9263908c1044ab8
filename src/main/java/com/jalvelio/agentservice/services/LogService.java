/*
 * Lists, reads, deletes and summarises the log files in the directory held by LogDirectorySetting.
 * A file is recognised when its lowercase name matches a LogType. It is exposed under an id that
 * is the Base64 of its file name, and methods that take an id decode it and resolve only the final
 * name element inside the log directory. A summary is a sibling file named with the SUMMARY
 * suffix. createSummary builds it by copying error and warning lines plus everything from the
 * results footer on, reporting progress and checking for cancellation through a SummaryHandle.
 * newCreateSummaryTask hands this service and the decoded name to a CreateSummaryTask.
 */
package com.jalvelio.agentservice.services;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.common.Memory;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.log.LogLineType;
import com.jalvelio.dto.log.Log;
import com.jalvelio.dto.log.LogContent;
import com.jalvelio.dto.log.LogContentType;
import com.jalvelio.dto.log.LogType;
import com.jalvelio.service.tasks.TaskLogConfigurationFactory;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.LogDirectorySetting;
import com.jalvelio.util.file.FileTemplate;
import com.google.common.collect.ImmutableList;
import com.talrotro.telemetry.TelemetrySessionProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LogService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogService.class);

    private final FileService fileService;
    private final StringResource strRes;
    private final TaskLogConfigurationFactory taskMemoryLogConfigurationFactory;
    private final AccountSettingsManager accountSettingsManager;
    private final LogDirectorySetting logDirectorySetting;
    private final TelemetrySessionProvider telemetrySessionProvider;

    @Autowired
    LogService(
            final TelemetrySessionProvider telemetrySessionProvider,
            final FileService fileService,
            final StringResource strRes,
            final TaskLogConfigurationFactory taskMemoryLogConfigurationFactory,
            final AccountSettingsManager accountSettingsManager,
            final LogDirectorySetting logDirectorySetting) {
        this.telemetrySessionProvider = telemetrySessionProvider;
        this.fileService = fileService;
        this.strRes = strRes;
        this.taskMemoryLogConfigurationFactory = taskMemoryLogConfigurationFactory;
        this.accountSettingsManager = accountSettingsManager;
        this.logDirectorySetting = logDirectorySetting;
    }

    /**
     * Pairs a file with the LogType its name matched, so toLog need not classify it again.
     */
    private static class LogFile {
        private final LogType type;
        private final File file;

        LogFile(final LogType type, final File file) {
            this.type = type;
            this.file = file;
        }

        public LogType getType() {
            return type;
        }

        public File getFile() {
            return file;
        }
    }

    /**
     * Matches against the lowercased name, and returns empty when no type matches. If several
     * types match, findAny does not specify which one is used.
     */
    private Optional<LogFile> classify(final File file) {
        final String name = file.getName().toLowerCase();
        return Arrays.stream(LogType.values())
                .filter(type -> type.match(name))
                .map(type -> new LogFile(type, file))
                .findAny();
    }

    /**
     * A missing directory yields an empty list rather than an error. Files that match no LogType
     * are left out.
     */
    public List<Log> getLogFiles() throws IOException {
        final SettingStore settingStore = accountSettingsManager.getSettingStore();
        final File dir = new File(logDirectorySetting.getValue(settingStore));
        if (!dir.exists()) {
            return Collections.emptyList();
        }
        // The directory stream is closed by try-with-resources. IOExceptions from toLog travel
        // through the stream as IOExceptionWrapper, and iteration failures arrive as
        // UncheckedIOException. Both are unwrapped below, so callers only ever see the checked
        // IOException.
        try (Stream<Path> list = Files.list(dir.toPath())) {
            return list
                    .map(Path::toFile)
                    .map(this::classify)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .map(this::toLogWrapped)
                    .collect(Collectors.toList());
        } catch (final IOExceptionWrapper ex) {
            throw ex.get();
        } catch (final UncheckedIOException ex) {
            throw ex.getCause();
        }
    }

    /**
     * The content file is the log's own name plus the type's suffix, in the same directory. For
     * FULL this is the log file itself, and any IOException from the size lookup propagates.
     */
    private LogContent getLogContent(final File logFile, LogContentType contentType) throws IOException {
        String name = logFile.getName() + contentType.getSuffix();
        Path path = logFile.toPath().resolveSibling(name);
        long size = fileService.size(path);
        return new LogContent(contentType, name, size);
    }

    /**
     * Any IOException, such as a summary that was never generated, becomes an empty Optional
     * instead of failing the whole listing.
     */
    private Optional<LogContent> getOptionalLogContent(final File logFile, LogContentType contentType) {
        try {
            return Optional.of(getLogContent(logFile, contentType));
        } catch (IOException ex) {
            return Optional.empty();
        }
    }

    /**
     * The full content is required and its failure propagates. A summary is looked up only for
     * summarisable types, and its absence is tolerated.
     */
    private Log toLog(final LogFile logFile) throws IOException {
        final File file = logFile.getFile();

        final String id = encodeLogId(file.getName());
        final LogContent fullContent = getLogContent(file, LogContentType.FULL);
        final boolean summarisable = logFile.getType().isSummarisable();

        final Optional<LogContent> summaryContent = summarisable
                ? getOptionalLogContent(file, LogContentType.SUMMARY)
                : Optional.empty();

        final LogType type = logFile.getType();
        return new Log(id, type, fullContent, summaryContent);
    }

    /**
     * Lambdas inside stream map cannot throw checked exceptions, so the IOException is carried as
     * an unchecked wrapper and unwrapped in getLogFiles.
     */
    private Log toLogWrapped(final LogFile logFile) throws IOExceptionWrapper {
        try {
            return toLog(logFile);
        } catch (IOException ex) {
            throw new IOExceptionWrapper(ex);
        }
    }

    public boolean fileExists(String filename) {
        Path logFile = getAbsolutePath(filename);
        return fileService.exists(logFile);
    }

    private long getFileSize(String filename) throws IOException {
        Path logFile = getAbsolutePath(filename);
        return fileService.size(logFile);
    }

    /**
     * Standard padded Base64 of the UTF-8 name: for example, "a.log" becomes "YS5sb2c=".
     */
    private String encodeLogId(final String logId) {
        return new String(Base64.getEncoder().encode(logId.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    /**
     * Malformed Base64 makes the decoder throw IllegalArgumentException, not IOException.
     */
    private String decodeLogId(final String id) {
        return new String(Base64.getDecoder().decode(id.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
    }

    private String decodeLogFileName(final String logId, final LogContentType contentType) {
        return decodeLogId(logId) + contentType.getSuffix();
    }

    /**
     * Performs a single read, so it returns at most bufferSize bytes and possibly fewer. For
     * example, a 100-byte file with offset 90 and bufferSize 64 gives 10 bytes. An offset at or
     * past the end makes read return -1, which yields an empty array.
     */
    public byte[] getFileContent(final String logId, final LogContentType contentType, final long offset, final int bufferSize) throws IOException {
        final String filename = decodeLogFileName(logId, contentType);
        if (!fileExists(filename)) {
            throw new FileNotFoundException(filename);
        }

        final Path logFile = getAbsolutePath(filename);

        final ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
        try (SeekableByteChannel channel = fileService.newByteChannel(logFile)) {
            channel.position(offset);
            buffer.rewind();
            final int read = channel.read(buffer);
            if (read < 0) {
                return new byte[0];
            }
            // flip limits the buffer to the bytes actually read, so the copy below never includes
            // unfilled space.
            buffer.flip();
            final byte[] bytes = Memory.newByteArray(read);
            buffer.get(bytes, 0, read);
            return bytes;
        }
    }

    /**
     * Only the last path element is kept, so "../x/y.log" resolves to "y.log" inside the log
     * directory. The directory is read from settings on every call, so a changed setting takes
     * effect immediately.
     */
    private Path getAbsolutePath(String filename) {
        Path path = Paths.get(logDirectorySetting.getValue(accountSettingsManager.getSettingStore()));
        return path.resolve(Paths.get(filename).getFileName());
    }

    /**
     * Appends the suffix to the full name, for example "a.log" plus the suffix. This matches how
     * getLogContent names the SUMMARY content, so both find the same file.
     */
    private Path getSummaryPath(final Path path) {
        return path.resolveSibling(path.getFileName().toString() + LogContentType.SUMMARY.getSuffix());
    }

    /**
     * An IOException subtype thrown when the handle reports cancellation. It ends in
     * createSummary's catch, which deletes the partial summary.
     */
    static class SummaryCancelledException extends IOException {
    }

    /**
     * Callback for createSummary: progress receives percentages, and success or error reports the
     * outcome. An IOException from the initial size lookup propagates before either outcome
     * callback runs.
     */
    public interface SummaryHandle {
        void progress(int i);

        void success(LogContent content);

        void error(Throwable ex);

        boolean isCancelled();
    }

    void createSummary(final String filename, final LogService.SummaryHandle handle) throws IOException {
        final String errorsWarningsTxt = strRes.getString("errors.warnings") + System.lineSeparator();
        // A line containing either of these strings marks the start of the results footer.
        final List<String> resultsLines = ImmutableList.of(
                strRes.getString("results"),
                strRes.getString("old.summary.heading.backup.technical.data")
        );

        final long size = getFileSize(filename);

        // Only files larger than 1 MiB (1,048,576 bytes) report an initial 0% progress.
        if (size > 1024 * 1024) {
            handle.progress(0);
        }

        final Path path = getAbsolutePath(filename);

        File file = path.toFile();

        final Path summaryFile = getSummaryPath(path);
        try {
            // An existing summary is reused as-is and is not regenerated.
            if (fileService.exists(summaryFile)) {
                // summary already generated earlier
                handle.progress(100);
                handle.success(getLogContent(file, LogContentType.SUMMARY));
                return;
            }

            FileTemplate fileTemplate = new FileTemplate();
            fileTemplate.writeObject(summaryFile.toFile(), logFile -> {

                // Absolute offset of the first source byte not yet consumed. The channel is moved
                // back to it after every chunk, so bytes after a processed newline are read again.
                long position = 0;

                try (SeekableByteChannel channel = fileService.newByteChannel(path)) {
                    final ByteBuffer buffer = ByteBuffer.allocate(1024);
                    StringBuilder stringBuilder = new StringBuilder();
                    int iterations = 0;
                    boolean headerPrinted = false;
                    boolean footerPrinted = false;
                    String line0 = null;

                    // Each pass handles at most one line: it stops at the first newline, writes
                    // the line if needed, then seeks just past it. For example, the chunk
                    // "ab\ncd\n" yields "ab\n" and a seek to offset 3, and the next read starts at
                    // "cd\n".
                    while (channel.read(buffer) != -1) {
                        if (handle.isCancelled()) {
                            throw new SummaryCancelledException();
                        }
                        final int len = buffer.position();
                        int pos = 0;
                        boolean lineComplete = false;
                        // Resetting the position to 0 makes the next read fill the buffer from
                        // index 0, so buf offsets always start at the chunk's first byte.
                        buffer.rewind();
                        final byte[] buf = buffer.array();
                        while (pos < len) {
                            if (handle.isCancelled()) {
                                throw new SummaryCancelledException();
                            }
                            final byte c = buf[pos++];
                            // A line also ends at the file's last byte when there is no trailing
                            // newline, detected because position plus pos reaches the channel
                            // size.
                            if (c == '\n' || (pos == len && position + pos == channel.size())) {

                                final String line;
                                // A non-empty builder holds earlier chunks that contained no
                                // newline, and they are joined with this chunk's part. The line
                                // keeps its trailing newline.
                                if (stringBuilder.length() != 0) { // line was split across reads
                                    line = stringBuilder.append(new String(buf, 0, pos)).toString();
                                    stringBuilder = new StringBuilder();
                                } else {
                                    line = new String(buf, 0, pos);
                                }
                                // The file's first line supplies the timestamp written in the
                                // summary header.
                                if (line0 == null) {
                                    line0 = line;
                                }
                                final LogLineType lineType = LogLineType.lineTypeOf(line);

                                // write out lines with errors or warnings, and every line from the results footer on

                                for (String resultsLine : resultsLines) {
                                    // Once set, footerPrinted stays true, so every later line is
                                    // copied.
                                    if (line.contains(resultsLine)) {
                                        footerPrinted = true;

                                        // write the part of the results line before the heading (its timestamp)
                                        if (headerPrinted) {
                                            // This runs only if the header was written earlier. If
                                            // the footer appears before any error or warning, no
                                            // header and no prefix line are written.
                                            logFile.write(line.substring(0, line.indexOf(resultsLine)));
                                            logFile.write(System.lineSeparator());
                                        }
                                        break;
                                    }
                                }

                                if (footerPrinted || lineType == LogLineType.ERROR || lineType == LogLineType.WARNING) {
                                    // The header goes out once, just before the first error or
                                    // warning line, and never once the footer has started.
                                    if (!headerPrinted && !footerPrinted) {
                                        headerPrinted = true;
                                        // write out first timestamp (of first line) and errors/warnings strings.
                                        logFile.write(extractTimestamp(line0) + " " + errorsWarningsTxt);
                                    }
                                    logFile.write(line);
                                }

                                // continue reading right after the line just processed
                                position += pos;
                                lineComplete = true;
                                break;
                            }
                        }

                        // The chunk held no newline, so pos equals the chunk length. The whole
                        // chunk is kept and the position moves past it.
                        if (!lineComplete) {
                            // no complete line in this chunk; keep it until the line end is found
                            stringBuilder.append(new String(buf, 0, pos));
                            position += pos;
                        }

                        // skip to position
                        channel.position(position);

                        // Reports progress every 10,000 passes, skipping pass 0. For example,
                        // position 5,000,000 of a 20,000,000-byte file gives 25.
                        if (iterations % 10000 == 0 && iterations != 0) {
                            final int percent = (int) (((float) position / (float) size) * 100);
                            handle.progress(percent);
                        }
                        iterations++;
                    }
                }
            });
            handle.success(getLogContent(file, LogContentType.SUMMARY));
        } catch (Exception e) {
            LOGGER.error("Error generating summary", e);
            LOGGER.info("Summary file deleted for cleanup");
            fileService.deleteIfExists(summaryFile);
            handle.error(e);
        }
    }

    /**
     * Returns the text from two characters after the first colon up to the next space, or "" when
     * either is missing. For example, "INFO: 12:00:01 start" has its colon at 4 and its next space
     * at 14, giving "12:00:01".
     */
    String extractTimestamp(final String text) {
        final int colonIndex = text.indexOf(':');
        if (colonIndex < 0) {
            return "";
        }
        final int valueStart = colonIndex + 2;
        final int spaceIndex = text.indexOf(' ', valueStart);
        if (spaceIndex < 0) {
            return "";
        }
        return text.substring(valueStart, spaceIndex);
    }

    /**
     * A name matching no LogType throws IllegalStateException. A missing file fails with an
     * IOException from the size lookup in toLog.
     */
    public Log getLog(String logId) throws IOException {
        final String filename = decodeLogId(logId);
        final Path absolutePath = getAbsolutePath(filename);
        final LogFile file = classify(absolutePath.toFile())
                .orElseThrow(() -> new IllegalStateException("unknown log file"));
        return toLog(file);
    }

    /**
     * The summary is removed before the log itself, through the same sibling naming used to create
     * it.
     */
    public void deleteLog(final String logId) throws IOException {
        final String filename = decodeLogId(logId);
        final Path absolutePath = getAbsolutePath(filename);
        fileService.deleteIfExists(getSummaryPath(absolutePath));
        fileService.deleteIfExists(absolutePath);
    }

    /**
     * Passes the decoded file name, not the id, because createSummary resolves names. Each task
     * gets a newly created log configuration.
     */
    public CreateSummaryTask newCreateSummaryTask(String logId) {
        final String filename = decodeLogId(logId);
        return new CreateSummaryTask(telemetrySessionProvider, taskMemoryLogConfigurationFactory.create(), this, filename);
    }

    /**
     * Unchecked carrier that lets an IOException pass through stream lambdas; getLogFiles unwraps
     * it.
     */
    private static class IOExceptionWrapper extends RuntimeException {
        private final IOException ex;

        IOExceptionWrapper(final IOException ex) {
            this.ex = ex;
        }

        IOException get() {
            return ex;
        }
    }
}
