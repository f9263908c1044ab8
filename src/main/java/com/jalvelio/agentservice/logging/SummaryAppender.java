/*
 * Log4j appender that forwards only a summary subset of events to a wrapped appender. Events at
 * WARN or above pass through, as does any event from the footer class's logger, while events from
 * ScanErrorLogger are always dropped. Just before the first warning is forwarded, a single INFO
 * header line built from the "errors.warnings" string is written; footer events do not trigger it.
 * Start and stop are passed on to the wrapped appender.
 */
package com.jalvelio.agentservice.logging;

import com.jalvelio.common.StringResource;
import com.jalvelio.scan.ScanErrorLogger;

import java.io.Serializable;
import java.util.Collections;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.message.SimpleMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Plugin(name = "Summary", category = "Core", elementType = "appender", printObject=true)
public class SummaryAppender extends AbstractAppender {

    private static final Logger LOGGER = LoggerFactory.getLogger(SummaryAppender.class);

    private final Appender appender;
    private final StringResource stringResource;
    private final Class<?> footerClass;
    /**
     * Read and set only inside the synchronized logHeader, so the header is written at most once.
     */
    private boolean headerLogged;

    public SummaryAppender(final String name, final Filter filter, final Layout<? extends Serializable> layout,
                           final boolean ignoreExceptions, final Property[] properties, final Appender appender,
                           final StringResource stringResource, final Class<?> footerClass) {

        super(name, filter, layout, ignoreExceptions, properties);
        this.appender = appender;
        this.stringResource = stringResource;
        this.footerClass = footerClass;
    }

    @Override
    public void append(final LogEvent event) {

        // isMoreSpecificThan includes WARN itself, so WARN, ERROR and FATAL all count.
        final boolean isWarning = event.getLevel().isMoreSpecificThan(Level.WARN);
        final boolean isFooterLogEvent = footerClass.getName().equals(event.getLoggerName());
        final boolean isScanError = ScanErrorLogger.class.getName().equals(event.getLoggerName());

        // Examples: an INFO event from the footer class is forwarded without a header; a WARN from
        // ScanErrorLogger is dropped; the first ERROR from any other logger writes the header,
        // then the event.
        if (!isScanError && (isWarning || isFooterLogEvent)) {
            if (isWarning) {
                logHeader();
            }
            appender.append(event);
        }
    }

    /**
     * synchronized makes the check and the set atomic, so concurrent warnings cannot both write
     * the header.
     */
    private synchronized void logHeader() {

        if (headerLogged) {
            return;
        }
        headerLogged = true;
        appender.append(createLoggingEvent(stringResource.getString("errors.warnings")));
    }

    private LogEvent createLoggingEvent(String msg) {

        // Synthetic INFO event under this class's logger name, with no marker, no properties and
        // no throwable.
        return new Log4jLogEvent(LOGGER.getName(), null, getClass().getName(), Level.INFO, new SimpleMessage(msg), Collections.emptyList(), null);
    }

    @Override
    public void start() {

        // The wrapped appender is started before this one, so it is ready by the time this
        // appender accepts events.
        if (appender != null) {
            appender.start();
        }
        super.start();
    }

    @Override
    public void stop() {

        if (appender != null) {
            appender.stop();
        }
        super.stop();
    }
}
