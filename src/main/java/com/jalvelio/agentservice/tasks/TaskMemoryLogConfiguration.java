/*
 * Captures a task's log output in memory by adding an appender to the log4j 1.x root logger while
 * the task runs. attach creates the appender with a unique name and a threshold taken from the
 * configured LogLevel. Events then flow from the root logger into the appender, which writes
 * prefixed messages to the ListTaskLog returned by getMemoryLog. close needs attach to have run
 * first: it detaches the appender from both the 1.x root logger and the log4j2 configuration, then
 * marks it closed.
 */
package com.jalvelio.agentservice.tasks;

import com.jalvelio.agentservice.logging.LogLevel;
import com.jalvelio.agentservice.logging.TaskLevel;
import com.jalvelio.service.tasks.ListTaskLog;
import com.jalvelio.service.tasks.TaskLog;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.google.common.base.Preconditions;

import java.util.UUID;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;

class TaskMemoryLogConfiguration implements TaskLogConfiguration {
    private static final Logger rootLogger = Logger.getRootLogger();
    private final LogLevel level;
    private final TaskLog taskLog;

    private TaskLogAppender appender;

    TaskMemoryLogConfiguration(final LogLevel level) {
        Preconditions.checkNotNull(level);
        this.level = level;
        taskLog = new ListTaskLog();
    }

    @Override
    public TaskLog getMemoryLog() {
        return taskLog;
    }

    @Override
    public void attach(final long date) {
        appender = new TaskLogAppender(taskLog);
        appender.setName("TaskMemoryLog-" + UUID.randomUUID());
        // With FINE, the threshold admits FINE and above; with INFO, FINE events are rejected
        // before append runs.
        appender.setThreshold(TaskLevel.getLevel(level));
        rootLogger.addAppender(appender);
    }

    @Override
    public boolean isAttached() {
        return true;
    }

    @Override
    public void close() {
        try {
            rootLogger.removeAppender(appender);
            // The log4j 1.x bridge hands the appender to log4j2's configuration, which its removeAppender
            // leaves alone: it is taken from there by its name.
            final Configuration configuration = ((LoggerContext) LogManager.getContext(false)).getConfiguration();
            configuration.getRootLogger().removeAppender(appender.getName());
            configuration.getAppenders().remove(appender.getName());
        } finally {
            // This sits in finally so the appender stops storing messages even if detaching from
            // either configuration throws.
            appender.close();
        }
    }

    private static class TaskLogAppender extends AppenderSkeleton {

        private final TaskLog log;
        /**
         * Once set, append ignores any event that still reaches the appender.
         */
        private boolean closed;

        TaskLogAppender(final TaskLog log) {
            this.log = log;
        }

        @Override
        public boolean requiresLayout() {
            return false;
        }

        @Override
        public void close() {
            closed = true;
        }

        @Override
        protected void append(final LoggingEvent event) {
            if (closed) {
                return;
            }
            // Only INFO and above are kept; FINE events pass the threshold but are dropped here.
            // Messages are stored as rendered text, without layout or throwable.
            if (event.getLevel().isGreaterOrEqual(Level.ERROR)) {
                // The error prefix has no space after the colon, unlike the warning and message
                // prefixes.
                log.log("E:" + event.getRenderedMessage());
            } else if (event.getLevel().isGreaterOrEqual(Level.WARN)) {
                log.log("W: " + event.getRenderedMessage());
            } else if (event.getLevel().isGreaterOrEqual(Level.INFO)) {
                log.log("M: " + event.getRenderedMessage());
            }
        }

    }
}
