/*
 * Logs the Windows event log records written between two marks, skipping records whose source is
 * empty or matches one excluded name. startTrack, endTrack and close pass straight to a reader
 * this class creates and owns, and capture walks that reader's records. For the logged window to
 * make sense, the caller calls startTrack, then endTrack, then capture, then close. Each kept
 * record becomes one log line with a fixed prefix, preceded once by a header text taken from the
 * string resource.
 */
package com.jalvelio.messages.eventlog;

import com.jalvelio.common.StringResource;
import com.jalvelio.event.win32.WindowsEventLogCapture;
import com.google.common.base.Strings;
import com.sun.jna.platform.win32.Advapi32Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WindowsEventLogCaptureService implements WindowsEventLogCapture {

  private static final Logger LOGGER = LoggerFactory.getLogger(WindowsEventLogCaptureService.class);
  private static final String PREFIX = "EVENT";
  private final StringResource stringResource;
  private final WindowsEventLogReaderService eventLogReader;

  public WindowsEventLogCaptureService(StringResource stringResource) {
    this.stringResource = stringResource;
    // The reader is built here rather than injected, so this object's close is the only way its
    // native handle gets released.
    this.eventLogReader = new WindowsEventLogReaderService();
  }

  @Override
  public void startTrack() {
    eventLogReader.startTrack();
  }

  @Override
  public void endTrack() {
    eventLogReader.endTrack();
  }

  @Override
  public void capture() {
    // The header is written only when at least one record passes the filter, so a window with no
    // kept records logs nothing at all.
    boolean firstEvent = true;
    for (Advapi32Util.EventLogRecord eventLogRecord : eventLogReader) {
      if (filterOnSource(eventLogRecord)) {
        if (firstEvent) {
          LOGGER.info(stringResource.getString("windows.event.logs"));
          firstEvent = false;
        }
        LOGGER.info(PREFIX + " " + getFormattedMessage(eventLogRecord));
      }
    }
  }

  private boolean filterOnSource(Advapi32Util.EventLogRecord eventLogRecord) {
    String source = eventLogRecord.getSource();
    // A null or empty source drops the record, and the excluded name is matched ignoring case.
    return !Strings.isNullOrEmpty(source) && !source.equalsIgnoreCase("Talrotro Pro ESE");
  }

  private String getFormattedMessage(Advapi32Util.EventLogRecord eventLogRecord) {
    StringBuilder messageBuilder = new StringBuilder();
    String[] strings = eventLogRecord.getStrings();
    if (strings != null) {
      for (String string : strings) {
        // Each insertion string is trimmed and appended with no separator, e.g. " disk " and
        // "full" give "diskfull".
        messageBuilder.append(string.trim());
      }
    } else {
      // A record with no strings array still gets a line, with fixed text instead of a message.
      messageBuilder.append("no associated message, please consult the event log viewer");
    }
    return String.format("source: %s, level: %s, message: %s", eventLogRecord.getSource(), eventLogRecord.getType(), messageBuilder.toString());
  }

  @Override
  public void close() {
    eventLogReader.close();
  }
}
