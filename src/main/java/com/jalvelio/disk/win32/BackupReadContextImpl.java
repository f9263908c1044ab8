/*
 * Walks the records of a Win32 backup read. nextStream parses each record header from the raw
 * bytes and wraps the resulting Win32StreamId in a BackupOperatorStreamImpl. read and seek pass
 * the same handle, security flag and context cell to diskApi. The context cell is shared by every
 * native call: it starts at zero, the native side fills it, and close aborts the read and zeroes
 * it again. readStreamId reads from wherever the last read or seek left off, so a record's data
 * must be read or skipped before the next nextStream call.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.errors.win32.Win32Errors;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.annotation.Nonnull;

class BackupReadContextImpl implements BackupReadContext {

    private final Win32DiskApi diskApi;
    private final SafeFileHandle handle;
    private final boolean processSecurity;
    private final StringResource strRes;
    /**
     * Single-element cell for the native backup context, passed to every call so successive reads,
     * seeks and the abort act on one operation; zero means none is open.
     */
    private final long[] context = new long[1];
    /**
     * Out-parameter the native read fills with the byte count; read() turns zero into -1.
     */
    private final int[] read = new int[1];
    /**
     * Out-parameter the native seek fills with the byte count actually moved.
     */
    private final long[] seeked = new long[1];

  /**
   * The 20-byte fixed part of each stream header, read before the variable-length name.
   */
  private static final int STREAM_HEADER_SIZE = 4 + // dwStreamId
                                                4 + // dwStreamAttributes
                                                8 + // Length.QuadPart
                                                4;  // dwStreamNameSize

  /**
   * Reused for every header and for the 8-byte offset of id 9 records, so values are parsed out
   * before it is refilled.
   */
  private final byte[] header = new byte[STREAM_HEADER_SIZE];

  BackupReadContextImpl(SafeFileHandle handle, boolean processSecurity, @Nonnull StringResource strRes) {
    this(new Win32DiskApi(strRes), handle, processSecurity, strRes);
  }

  /**
   * The native calls go through diskApi, which watches how long each takes.
   */
  BackupReadContextImpl(Win32DiskApi diskApi, SafeFileHandle handle, boolean processSecurity, @Nonnull StringResource strRes) {
    Preconditions.checkNotNull(strRes, "strRes");
    this.diskApi = diskApi;
    this.handle = handle;
    this.processSecurity = processSecurity;
    this.strRes = strRes;
  }

  /**
   * Loops because one read may return fewer bytes than asked, e.g. length 20 answered by 12 then 8
   * gives true; returns false if read reports end (-1) first, leaving the buffer partly filled.
   */
  private boolean readFully(byte[] buffer, int offset, int length) throws IOException {
    int remaining = length;
    while (remaining > 0) {
      int read = read(buffer, offset, remaining);
      if (read == -1) {
        return false;
      }
      offset += read;
      remaining -= read;
    }
    return true;
  }

  /**
   * A nameSize of zero yields an empty array with no native call; null means the stream ended
   * inside the name.
   */
  private byte[] readStreamName(int nameSize) throws IOException {
    byte[] name = new byte[nameSize];
    if (nameSize > 0) {
      if (!readFully(name, 0, nameSize)) {
        return null;
      }
    }
    return name;
  }

  /**
   * Returns null when the stream ends anywhere inside the header, name or offset, so a truncated
   * last record is treated like the end of the records.
   */
  private Win32StreamId readStreamId() throws IOException {

    if (!readFully(header, 0, STREAM_HEADER_SIZE)) {
      return null;
    }

    ByteBuffer buffer = ByteBuffer.wrap(header);
    buffer.order(ByteOrder.LITTLE_ENDIAN);

    // Fields in header order, little-endian as the buffer is set above.
    int id = buffer.getInt();
    int attributes = buffer.getInt();
    long size = buffer.getLong();
    int nameSize = buffer.getInt();
    byte[] name = readStreamName(nameSize);
    if (name == null) {
      return null;
    }

    // sparse block streams start with an 8-byte offset
    if (id == 9) {
      // The offset follows the name and is read into the start of the reused header array.
      if (!readFully(header, 0, 8)) {
        return null;
      }
      buffer = ByteBuffer.wrap(header);
      buffer.order(ByteOrder.LITTLE_ENDIAN);

      long offset = buffer.getLong();
      // The stated size counts the 8 offset bytes, so they are subtracted: a size of 4104 leaves
      // 4096 bytes of block data.
      return new Win32StreamId(id, attributes, size - 8, name, offset);
    }

    return new Win32StreamId(id, attributes, size, name, 0);
  }

  /**
   * A zero-byte result becomes -1 so callers can detect the end InputStream-style; any nonzero
   * native error code is thrown as an IOException naming the file.
   */
  int read(byte[] data, int offset, int length) throws IOException {
    int errorCode = diskApi.backupRead(
        handle.getHandle(), data, offset, length, read, processSecurity, context);

    if (errorCode != 0) {
      throw Win32Errors.interpretIoError(strRes, strRes.getString("read.file.failed"),
                             handle.getFileName(), errorCode);
    }
    return (read[0] == 0) ? -1 : read[0];
  }

  long seek(long bytesToSeek) throws IOException {
    int errorCode = diskApi.backupSeek(
        handle.getHandle(), bytesToSeek, seeked, context);

    if (errorCode != 0) {
      throw Win32Errors.interpretIoError(strRes, strRes.getString("seek.file.failed"),
                             handle.getFileName(), errorCode);
    }
    // Returns what the native side stored in seeked, not bytesToSeek.
    return seeked[0];
  }

  @Override
  public BackupOperatorStream nextStream() throws IOException {
    Win32StreamId streamId = readStreamId();
    if (streamId == null) {
      // Null from the header parse means there are no further records.
      return null;
    }
    return new BackupOperatorStreamImpl(this, streamId);
  }

  @Override
  public void close() throws IOException {
    // Zero means no context was ever created or close already ran, so a repeated close does
    // nothing.
    if (context[0] == 0) {
      return;
    }
    try {
      int errorCode = diskApi.backupReadAbort(handle.getHandle(),
                                                  processSecurity,
                                                  context);
      if (errorCode != 0) {
        throw Win32Errors.interpretIoError(strRes, strRes.getString(
            "close.file.failed"), handle.getFileName(), errorCode);
      }
    } finally {
      // Cleared in finally so a failed abort is not attempted again by a later close.
      context[0] = 0;
    }
  }
}
