/*
 * Reads the Windows Application event log through JNA, keeping only records added between two
 * marks. startTrack and endTrack each open a short backwards read to take the newest record number
 * as a mark. iterator() then opens a forward seek read at the start mark and wraps it so only
 * records in (start, end] come out. EventLogIterator fills a 64 KiB buffer from ReadEventLog,
 * steps through it record by record by length, refills when the buffer is used up and stops when
 * the log ends. Both marks must be set, and an instance gives records for only one iteration until
 * close clears it.
 */
package com.jalvelio.messages.eventlog;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Advapi32Util.EventLogRecord;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.W32Errors;
import com.sun.jna.platform.win32.Win32Exception;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;

import java.util.Collections;
import java.util.Iterator;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Marks the newest record number at startTrack and endTrack, then iterates the records after the
 * start mark up to and including the end mark.
 */
public class WindowsEventLogReaderService implements Iterable<EventLogRecord>, AutoCloseable {

  private static final Logger LOGGER = LoggerFactory.getLogger(WindowsEventLogReaderService.class);
  private static final String LOG_SOURCE_NAME = "Application";
  /**
   * -1 means the mark was never taken or the lookup failed.
   */
  private int startEventLogRecordId;
  private int endEventLogRecordId;
  /**
   * Set by iterator(); while it is non-null any further iterator() call returns an empty iterator
   * until close sets it back to null.
   */
  private EventLogIterator eventLogIterator;

  public WindowsEventLogReaderService() {
    startEventLogRecordId = -1;
    endEventLogRecordId = -1;
  }

  void startTrack() {
    startEventLogRecordId = getCurrentEventLogRecord();
    LOGGER.debug("starting track with event ID '{}'", startEventLogRecordId);
  }

  void endTrack() {
    endEventLogRecordId = getCurrentEventLogRecord();
    LOGGER.debug("ending track with event ID '{}'", endEventLogRecordId);
  }

  @Override
  public Iterator<EventLogRecord> iterator() {
    // A mark left at -1 by a failed or empty lookup also lands here, so capture then sees no
    // records.
    if (eventLogIterator != null || startEventLogRecordId == -1 || endEventLogRecordId == -1) {
      LOGGER.debug("event log reader not initialised");
      return Collections.emptyIterator();
    }
    // This is the difference of record numbers, e.g. start 100 and end 105 gives 5, for records
    // 101 to 105.
    LOGGER.debug("received '{}' log events", endEventLogRecordId - startEventLogRecordId);
    // The seek read starts at the start mark's own record, which is why the wrapper has to skip
    // it.
    eventLogIterator = new EventLogIterator(LOG_SOURCE_NAME, WinNT.EVENTLOG_FORWARDS_READ | WinNT.EVENTLOG_SEEK_READ, startEventLogRecordId);
    return new Iterator<EventLogRecord>() {
      private EventLogRecord nextRecord;

      @Override
      public boolean hasNext() {
        // A record found by an earlier hasNext is kept here, so repeated hasNext calls do not
        // consume further records.
        if (nextRecord != null) {
          return true;
        }
        while (eventLogIterator.hasNext()) {
          EventLogRecord eventLogRecord = eventLogIterator.next();
          // The start mark existed before startTrack and is skipped; the end mark is the record
          // that was newest at endTrack and is returned.
          if (eventLogRecord.getRecordNumber() <= startEventLogRecordId) {
            continue;
          }
          if (eventLogRecord.getRecordNumber() > endEventLogRecordId) {
            // Reading is forwards, so once one record is past the end mark no later record can be
            // in range.
            return false;
          }
          nextRecord = eventLogRecord;
          return true;
        }
        return false;
      }

      @Override
      public EventLogRecord next() {
        if (hasNext()) {
          EventLogRecord currentRecord = nextRecord;
          nextRecord = null;
          return currentRecord;
        }
        // Calling next with no record left throws IllegalStateException.
        throw new IllegalStateException();
      }
    };
  }

  @Override
  public void close() {
    if (eventLogIterator != null) {
      eventLogIterator.close();
      eventLogIterator = null;
    }
  }

  private int getCurrentEventLogRecord() {
    // A backwards sequential read yields the newest record first; the offset 0 is not used for
    // sequential reads.
    try (EventLogIterator eventLogIterator = new EventLogIterator(LOG_SOURCE_NAME, WinNT.EVENTLOG_BACKWARDS_READ | WinNT.EVENTLOG_SEQUENTIAL_READ, 0)) {
      if (eventLogIterator.hasNext()) {
        EventLogRecord eventLogRecord = eventLogIterator.next();
        return eventLogRecord.getRecordNumber();
      }
    } catch (Exception e) {
      LOGGER.error("could not get current event log record", e);
    }
    // An empty log and a failed read both come out as -1.
    return -1;
  }

  private static class EventLogIterator implements Iterator<EventLogRecord>, AutoCloseable {

    private final int readFlags;
    private WinNT.HANDLE handle;
    private Data data;
    private Pointer recordPointer;
    /**
     * Record number to ask for on the next refill, advanced by next().
     */
    private int recordOffset;
    private boolean done;

    EventLogIterator(String sourceName, int readFlags, int recordOffset) {
      this(null, sourceName, readFlags, recordOffset);
    }

    private EventLogIterator(String serverName, String sourceName, int readFlags, int recordOffset) {
      // Bytes remaining starts at 0, so the first hasNext or next triggers a read.
      this.data = new Data(new Memory(64 * 1024), 0);
      this.recordPointer = null;
      this.done = false;
      this.readFlags = readFlags;
      this.recordOffset = recordOffset;
      this.handle = Advapi32.INSTANCE.OpenEventLog(serverName, sourceName);
      if (this.handle == null) {
        throw new Win32Exception(Kernel32.INSTANCE.GetLastError());
      }
    }

    @Override
    public boolean hasNext() {
      // May refill the buffer; done turns true only through close, on end of log.
      read();
      return !done;
    }

    @Override
    public EventLogRecord next() {
      read();
      EventLogRecord record = new EventLogRecord(recordPointer);
      data.setBytesRemaining(this.data.getBytesRemaining() - record.getLength());
      // Remembers the following record number so the next refill reads from there.
      recordOffset = (readFlags & WinNT.EVENTLOG_BACKWARDS_READ) != 0
          ? record.getRecordNumber() - 1
          : record.getRecordNumber() + 1;
      // Moves past the current record by its length, e.g. a 120-byte record moves the pointer 120
      // bytes on, matching the 120 subtracted from the remaining count above.
      recordPointer = recordPointer.share(record.getLength());
      return record;
    }

    private void read() {
      // A refill happens only when iteration has not finished and every buffered byte has been
      // consumed.
      if (!(done || this.data.getBytesRemaining() > 0)) {
        readEventLogData(data, readFlags, recordOffset)
          .ifPresent(data -> {
            recordPointer = data.getMemory();
            // The returned Data may be a new, larger buffer from the retry path, so both the
            // pointer and the field are replaced.
            this.data = data;
          });
      }
    }

    private Optional<Data> readEventLogData(Data data, int dwReadFlags, int recordOffset) {
      IntByReference pnBytesRead = new IntByReference();
      IntByReference pnMinNumberOfBytesNeeded = new IntByReference();
      boolean ret = Advapi32.INSTANCE.ReadEventLog(handle, dwReadFlags, recordOffset, data.getMemory(), (int)data.getMemory().size(), pnBytesRead, pnMinNumberOfBytesNeeded);
      if (!ret) {
        int rc = Kernel32.INSTANCE.GetLastError();
        switch (rc) {
          case W32Errors.ERROR_INSUFFICIENT_BUFFER:
            // Grows the buffer to the minimum size Windows reported and retries once; a second
            // failure throws.
            data = new Data(new Memory(pnMinNumberOfBytesNeeded.getValue()), 0);
            ret = Advapi32.INSTANCE.ReadEventLog(handle, dwReadFlags, recordOffset, data.getMemory(), (int)data.getMemory().size(), pnBytesRead, pnMinNumberOfBytesNeeded);
            if (!ret) {
              throw new Win32Exception(Kernel32.INSTANCE.GetLastError());
            }
            break;
          case W32Errors.ERROR_HANDLE_EOF:
            // End of log closes the handle, which also sets done so hasNext returns false.
            close();
            return Optional.empty();
          default:
            close();
            throw new Win32Exception(rc);
        }
      }
      // The byte count read becomes the remaining count that next() reduces record by record.
      data.setBytesRemaining(pnBytesRead.getValue());
      return Optional.of(data);
    }

    /**
     * Pairs the native buffer with the count of its bytes not yet handed out as records.
     */
    private static class Data {

      private final Memory memory;
      private int bytesRemaining;

      Data(Memory memory, int bytesRemaining) {
        this.memory = memory;
        this.bytesRemaining = bytesRemaining;
      }

      Memory getMemory() {
        return memory;
      }

      int getBytesRemaining() {
        return bytesRemaining;
      }

      void setBytesRemaining(int bytesRemaining) {
        this.bytesRemaining = bytesRemaining;
      }
    }

    @Override
    public void close() {
      // done is set before the handle is closed, so iteration stops even if CloseEventLog throws;
      // nulling the handle makes a second close do nothing.
      done = true;
      if (handle != null) {
        if(!Advapi32.INSTANCE.CloseEventLog(handle)) {
          throw new Win32Exception(Kernel32.INSTANCE.GetLastError());
        }
        handle = null;
      }
    }
  }
}
