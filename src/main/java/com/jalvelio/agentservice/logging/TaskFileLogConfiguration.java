/*
 * Creates a log file for each task run and hooks it into the Log4j root logger while the task
 * runs. The factory methods differ only in the task-type prefix, which names both the file and the
 * appender. attach builds the appender through setupFileAppender, starts it, adds it to the root
 * logger with a detail-marker filter and records it in appenderRef. isAttached reads that
 * reference, and close stops the appender and removes it by name. getMemoryLog keeps nothing in
 * memory, so task output goes only to the file.
 */
package com.jalvelio.agentservice.logging;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueTracker;
import com.jalvelio.common.log.Markers;
import com.jalvelio.dto.log.LogType;
import com.jalvelio.service.tasks.TaskLog;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.jalvelio.shared.logs.Logs;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.text.WordUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.LevelRangeFilter;
import org.apache.logging.log4j.core.filter.MarkerFilter;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskFileLogConfiguration implements TaskLogConfiguration {

  /**
   * Public static logger, used only to report an appender that could not be set up.
   */
  public static final Logger LOGGER = LoggerFactory.getLogger(TaskFileLogConfiguration.class);

  private final StringResource strRes;
  private final String taskType;
  private final Path destinationDir;
  private final LogLevel level;
  private final String extension;
  /**
   * Holds the appender that attach added. It is null before attach, after a failed attach and
   * after close.
   */
  final AtomicReference<Appender> appenderRef = new AtomicReference<>();
  /**
   * Passed to the appender's error handler. Unlike the first four constructor arguments, it is not
   * null-checked.
   */
  private final IssueTracker issueTracker;

  /**
   * Every factory passes the extension ".log". For example, forBackup yields files named "Backup"
   * + date string + ".log" and an appender named "Backup.log".
   */
  public static TaskLogConfiguration forBackup(
      Path destinationDir,
      LogLevel level,
      IssueTracker issueCollector,
      StringResource strRes) {
    return new TaskFileLogConfiguration(
        "Backup", destinationDir, level, ".log", issueCollector, strRes);
  }

  public static TaskLogConfiguration forImport(
      Path destinationDir,
      LogLevel level,
      IssueTracker issueCollector,
      StringResource strRes) {
    return new TaskFileLogConfiguration(
        "Import", destinationDir, level, ".log", issueCollector, strRes);
  }

  public static TaskLogConfiguration forRestore(
      Path destinationDir,
      LogLevel level,
      IssueTracker issueCollector,
      StringResource strRes) {
    return new TaskFileLogConfiguration(
        "Restore", destinationDir, level, ".log", issueCollector, strRes);
  }

  public static TaskLogConfiguration forRollup(
      Path destinationDir,
      LogLevel level,
      IssueTracker issueCollector,
      StringResource strRes) {
    return new TaskFileLogConfiguration(
        "Rollup", destinationDir, level, ".log", issueCollector, strRes);
  }

  public static TaskLogConfiguration forScanAnalysis(
      Path destinationDir,
      LogLevel level,
      IssueTracker issueCollector,
      StringResource strRes) {
    return new TaskFileLogConfiguration(
        "Scan", destinationDir, level, ".log", issueCollector, strRes);
  }

  public static TaskLogConfiguration forArchive(
      Path destinationDir,
      LogLevel level,
      IssueTracker issueCollector,
      StringResource strRes) {
    // The prefix comes from LogType.ARCHIVE rather than from a literal as in the other factories.
    return new TaskFileLogConfiguration(
        LogType.ARCHIVE.getPrefix(), destinationDir, level, ".log", issueCollector, strRes);
  }

  TaskFileLogConfiguration(
      String taskType,
      Path destinationDir,
      LogLevel level,
      String extension,
      IssueTracker issueTracker,
      StringResource strRes) {
    // Only these four arguments are checked, so a null strRes goes unnoticed until attach has to
    // format an error message.
    Preconditions.checkNotNull(taskType);
    Preconditions.checkNotNull(destinationDir);
    Preconditions.checkNotNull(level);
    Preconditions.checkNotNull(extension);

    this.strRes = strRes;
    this.taskType = taskType;
    this.destinationDir = destinationDir;
    this.level = level;
    this.extension = extension;
    this.issueTracker = issueTracker;
  }

  @Override
  public TaskLog getMemoryLog() {
    // No in-memory capture: callers always receive an empty TaskLog.
    return TaskLog.empty();
  }

  /**
   * Returns the appender registered in config but neither started nor referenced by any logger;
   * attach does both. The date is in epoch milliseconds and is turned into the file-name date
   * string by Logs.getLogDate.
   */
  protected Appender setupFileAppender(Configuration config, long date) throws IOException {
    // Creating the directory here means the first run into a new destination does not fail. A
    // failure to create it throws IOException, which attach catches.
    if (!Files.isDirectory(destinationDir)) {
      Files.createDirectories(destinationDir);
    }

    String dateString = Logs.getLogDate(Instant.ofEpochMilli(date));

    String logFileName = destinationDir.resolve(taskType + dateString + extension).toString();
    PatternLayout layout =
        PatternLayout.newBuilder()
            .withPattern("%-5p : %d{HH:mm:ss} %msg%n%throwable{0}")
            .withCharset(StandardCharsets.UTF_8)
            .build();
    // Accepts levels from FATAL down to INFO (FATAL, ERROR, WARN, INFO) and denies DEBUG and
    // TRACE, whatever the configured LogLevel is.
    Filter filter =
        LevelRangeFilter.createFilter(Level.FATAL, Level.INFO, Filter.Result.ACCEPT, Filter.Result.DENY);
    // With append off, an earlier file of the same name is overwritten. With create-on-demand, the
    // file appears only when the first event arrives. Immediate flush writes each event to disk as
    // it is logged.
    FileAppender appender =
        FileAppender.newBuilder()
            .setName(taskType + extension)
            .setFilter(filter)
            .setLayout(layout)
            .withFileName(logFileName)
            .withAppend(false)
            .withCreateOnDemand(true)
            .withImmediateFlush(true)
            .build();

    // log error once
    appender.setHandler(new LogIssueOnceErrorHandler(issueTracker, taskType));
    config.addAppender(appender);
    return appender;
  }

  @Override
  public void attach(long date) {
    try {
      // The cast assumes the Log4j core implementation backs the API. The context and
      // configuration are read anew here and again in close.
      LoggerContext ctx =  (LoggerContext) LogManager.getContext(false);
      Configuration config = ctx.getConfiguration();
      Appender appender = setupFileAppender(config, date);
      // The appender is started before the root logger references it, so no event reaches a
      // stopped appender.
      appender.start();
      LoggerConfig rootLogger = config.getRootLogger();

      // Events marked DETAIL are accepted only when the level is FINE and denied otherwise.
      // Unmarked events get NEUTRAL and pass on. Accepted events still meet the appender's own
      // INFO-and-above range, so a DEBUG detail event is dropped even at FINE.
      MarkerFilter filter =
          MarkerFilter.createFilter(
              Markers.DETAIL.getName(),
              level.equals(LogLevel.FINE) ? Filter.Result.ACCEPT : Filter.Result.DENY,
              Filter.Result.NEUTRAL);

      // A null level places no level limit on this reference.
      rootLogger.addAppender(appender, null, filter);
      // Makes existing loggers pick up the new root appender.
      ctx.updateLoggers();
      // Set only after every step has succeeded, so isAttached stays false when setup throws.
      appenderRef.set(appender);
    } catch (IOException ex) {
      // A failure to create the directory is logged, not rethrown, so the task runs on without a
      // file log. The task type is capitalized for the message, for example "Backup".
      LOGGER.error(
          strRes.format("logging.0.error", WordUtils.capitalize(taskType)), ex);
    }
  }

  @Override
  public boolean isAttached() {
    return appenderRef.get() != null;
  }

  @Override
  public void close() {
    // getAndSet(null) lets only one caller obtain the appender, so a repeated close does nothing.
    Appender appender = appenderRef.getAndSet(null);
    if (appender != null) {
      appender.stop();
      LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
      Configuration config = ctx.getConfiguration();
      LoggerConfig rootLogger = config.getRootLogger();
      // Removal is by the name given in setupFileAppender, which is task type plus extension.
      rootLogger.removeAppender(appender.getName());
      ctx.updateLoggers();
    }
  }
}
