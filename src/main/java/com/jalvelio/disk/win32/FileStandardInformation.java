package com.jalvelio.disk.win32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Allocation size at 0, end of file at 8, link count at 16. SIZE_IN_BYTES covers
 * the whole 24-byte record.
 */
class FileStandardInformation {
  public static final int SIZE_IN_BYTES = 24;

  private final ByteBuffer data;

  FileStandardInformation(byte[] data) {
    this.data = ByteBuffer.wrap(data);
    this.data.order(ByteOrder.LITTLE_ENDIAN);
  }

  long getAllocationSize() {
    data.position(0);
    return data.getLong();
  }

  long getEndOfFile() {
    data.position(8);
    return data.getLong();
  }

  int getNumberOfLinks() {
    data.position(16);
    return data.getInt();
  }
}
