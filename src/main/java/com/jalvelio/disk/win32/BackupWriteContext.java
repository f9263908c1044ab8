/*
 * Writes raw backup-format data to a file through diskApi.backupWrite, keeping the native write
 * context in a one-element cell so successive writes continue one operation. close aborts that
 * context once and zeroes the cell. A nonzero error code from either call is thrown as an
 * IOException naming the file.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.errors.win32.Win32Errors;
import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;

import javax.annotation.Nonnull;

class BackupWriteContext implements Closeable {

  private final Win32DiskApi diskApi;
  private final SafeFileHandle handle;
  private final boolean processSecurity;
  private final StringResource strRes;
  /**
   * Zero until the native side creates a context; close checks it to know whether there is
   * anything to abort.
   */
  private final long[] context = new long[1];
  /**
   * Out-parameter the native call fills with the number of bytes it wrote.
   */
  private final int[] written = new int[1];

  BackupWriteContext(SafeFileHandle handle, boolean processSecurity, @Nonnull StringResource strRes) {
    this(new Win32DiskApi(strRes), handle, processSecurity, strRes);
  }

  /**
   * The native calls go through diskApi, which watches how long each takes.
   */
  BackupWriteContext(Win32DiskApi diskApi, SafeFileHandle handle, boolean processSecurity, @Nonnull StringResource strRes) {
    Preconditions.checkNotNull(strRes, "strRes");
    this.diskApi = diskApi;
    this.handle = handle;
    this.processSecurity = processSecurity;
    this.strRes = strRes;
  }

  public int write(byte[] data, int offset, int length) throws IOException {
    int errorCode = diskApi.backupWrite(handle.getHandle(), data, offset,
                                            length, written, processSecurity,
                                            context);

    if (errorCode != 0) {
      throw Win32Errors.interpretIoError(strRes, strRes.getString("write.file.failed"),
                                         handle.getFileName(), errorCode);
    }
    // Returns the count the native side stored in written, not length.
    return written[0];
  }

  @Override
  public void close() throws IOException {
    // Nothing was opened, or close already ran, so there is nothing to abort and close can be
    // called twice.
    if (context[0] == 0) {
      return;
    }
    try {
      int errorCode = diskApi.backupWriteAbort(handle.getHandle(),
                                                   processSecurity,
                                                   context);
      if (errorCode != 0) {
        throw Win32Errors.interpretIoError(strRes, strRes.getString("close.file.failed"),
                               handle.getFileName(), errorCode);
      }
    } finally {
      // Cleared even when the abort fails, so a second close does not retry it.
      context[0] = 0;
    }
  }
}
