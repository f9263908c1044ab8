package com.jalvelio.disk.win32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * End of file is at 8, after the 8-byte allocation size; link count at 16. SIZE_IN_BYTES covers
 * the whole 24-byte record.
 */
class FileStandardInformation {
  public static final int SIZE_IN_BYTES = 24;

  private final ByteBuffer data;

  FileStandardInformation(byte[] data) {
    this.data = ByteBuffer.wrap(data);
    this.data.order(ByteOrder.LITTLE_ENDIAN);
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
