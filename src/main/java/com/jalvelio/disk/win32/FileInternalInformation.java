/*
 * Reads an 8-byte little-endian record whose only field, the file id, is one long at offset 0.
 */
package com.jalvelio.disk.win32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class FileInternalInformation {
  public static final int SIZE_IN_BYTES = 8;

  private final ByteBuffer buffer;

  FileInternalInformation(byte[] data) {
    buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
  }

  public long getFileId() {
    buffer.position(0);
    return buffer.getLong();
  }
}
