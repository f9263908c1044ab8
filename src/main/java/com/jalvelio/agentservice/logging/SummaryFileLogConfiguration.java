/*
 * Sets up a summary log file for one task type. The static factories fix the task type name and
 * the shared ".log_summary" extension, and pass them with level INFO to the
 * TaskFileLogConfiguration constructor. attach obtains the current Log4j context and creates the
 * file appender through the inherited setupFileAppender. It wraps that appender in a
 * SummaryAppender that keeps warnings, errors and footer lines, registers the wrapper on the root
 * logger and records it in appenderRef. If the file appender cannot be created, the failure is
 * logged and the root logger is left unchanged.
 */
package com.jalvelio.agentservice.logging;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueTracker;
import com.jalvelio.dto.log.LogType;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.commons.text.WordUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.LevelRangeFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class SummaryFileLogConfiguration extends TaskFileLogConfiguration {

    /**
     * Used by every factory, so summary files have one extension whatever the task type.
     */
    private static final String extension = ".log_summary";

    private final String taskType;
    private final StringResource strRes;
    private final Class<?> footerClass;

    /**
     * Private, so instances come only from the factories, each of which supplies a fixed task
     * type.
     */
    private SummaryFileLogConfiguration(final String taskType,
                                        final Path destinationDir,
                                        final IssueTracker issueCollector,
                                        final String extension,
                                        final StringResource strRes,
                                        final Class<?> footerClass) {

        // The summary log is always built at INFO, whatever level is configured elsewhere.
        super(taskType, destinationDir, LogLevel.INFO, extension, issueCollector, strRes);

        this.taskType = taskType;
        this.strRes = strRes;
        this.footerClass = footerClass;
    }

    public static SummaryFileLogConfiguration forBackup(final Path destinationDir,
                                                        final IssueTracker issueCollector,
                                                        final StringResource strRes,
                                                        final Class<?> footerClass) {

        return new SummaryFileLogConfiguration("Backup", destinationDir, issueCollector, extension, strRes, footerClass);
    }

    public static SummaryFileLogConfiguration forImport(final Path destinationDir,
                                                        final IssueTracker issueCollector,
                                                        final StringResource strRes,
                                                        final Class<?> footerClass) {

        return new SummaryFileLogConfiguration("Import", destinationDir, issueCollector, extension, strRes, footerClass);
    }

    public static SummaryFileLogConfiguration forRestore(final Path destinationDir,
                                                         final IssueTracker issueCollector,
                                                         final StringResource strRes,
                                                         final Class<?> footerClass) {

        return new SummaryFileLogConfiguration("Restore", destinationDir, issueCollector, extension, strRes, footerClass);
    }

    public static SummaryFileLogConfiguration forRollup(final Path destinationDir,
                                                        final IssueTracker issueCollector,
                                                        final StringResource strRes,
                                                        final Class<?> footerClass) {

        return new SummaryFileLogConfiguration("Rollup", destinationDir, issueCollector, extension, strRes, footerClass);
    }

    public static SummaryFileLogConfiguration forScanAnalysis(final Path destinationDir,
                                                              final IssueTracker issueCollector,
                                                              final StringResource strRes,
                                                              final Class<?> footerClass) {

        return new SummaryFileLogConfiguration("Scan", destinationDir, issueCollector, extension, strRes, footerClass);
    }

    public static SummaryFileLogConfiguration forArchive(final Path destinationDir,
                                                         final IssueTracker issueCollector,
                                                         final StringResource strRes,
                                                         final Class<?> footerClass) {

        // The archive factory takes its name from the log type's prefix, while the other factories
        // use fixed names.
        return new SummaryFileLogConfiguration(LogType.ARCHIVE.getPrefix(), destinationDir, issueCollector, extension, strRes, footerClass);
    }
    @Override
    public void attach(final long date) {

        try {
            // Casting to the core LoggerContext gives access to the live Configuration, which the
            // API-level context does not expose.
            final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
            final Configuration config = ctx.getConfiguration();

            // If this throws IOException, none of the steps below run and the root logger keeps
            // its current appenders.
            final Appender appender = setupFileAppender(config, date);
            // Level padded to five characters, then the time as hours, minutes and seconds, the
            // message and a newline, encoded as UTF-8.
            final PatternLayout layout = PatternLayout
                    .newBuilder()
                    .withPattern("%-5p : %d{HH:mm:ss} %msg%n%throwable{0}")
                    .withCharset(StandardCharsets.UTF_8)
                    .build();

            // The range runs from FATAL down to INFO, so INFO, WARN, ERROR and FATAL are accepted
            // and finer levels such as DEBUG are denied.
            final Filter filter = LevelRangeFilter.createFilter(Level.FATAL, Level.INFO, Filter.Result.ACCEPT, Filter.Result.DENY);

            // Named after the task type, e.g. "Backup_summary"; ignoreExceptions false lets append
            // failures propagate to the logging caller instead of being swallowed.
            final SummaryAppender summaryAppender = new SummaryAppender(taskType + "_summary", filter, layout, false, null, appender,
                                                                        strRes, footerClass);
            // Started before it is registered, so it and the file appender it starts in turn are
            // running when the first event arrives.
            summaryAppender.start();

            final LoggerConfig rootLogger = config.getRootLogger();
            // A null level and a null filter on the reference add no extra restriction beyond the
            // appender's own filter.
            rootLogger.addAppender(summaryAppender, null, null);
            /* Tell the configuration to actually make the changes. */
            ctx.updateLoggers();
            // Set only after the loggers are updated, so appenderRef stays unset whenever an
            // earlier step failed.
            appenderRef.set(summaryAppender);
        } catch (IOException ex) {
            // Uses the same "logging.0.error" text as the issue handler, with the task type
            // capitalized, e.g. "Backup".
            LOGGER.error(strRes.format("logging.0.error", WordUtils.capitalize(taskType)), ex);
        }
    }
}
