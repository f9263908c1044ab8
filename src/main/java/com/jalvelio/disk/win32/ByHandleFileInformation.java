/*
 * Decodes a 52-byte little-endian file information record: attributes at 0, three file times from
 * offset 4 converted to Java time, and a 64-bit file id joined from two ints. Each getter seeks to
 * an absolute offset first.
 */
package com.jalvelio.disk.win32;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class ByHandleFileInformation {
  public static final int SIZE_IN_BYTES = 52;

  private final ByteBuffer data;

  ByHandleFileInformation(byte[] data) {
    this.data = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
  }

  public int getFileAttributes(){
    data.position(0);
    return data.getInt();
  }

  long getCreationTime() {
    data.position(4);
    return Win32FileUtils.windowsFileTimeToJavaTime(data.getLong());
  }

  long getLastAccessTime() {
    data.position(4+8);
    return Win32FileUtils.windowsFileTimeToJavaTime(data.getLong());
  }

  long getLastWriteTime() {
    data.position(4+8+8);
    return Win32FileUtils.windowsFileTimeToJavaTime(data.getLong());
  }

  public long getFileId() {
    // Offset 44 lies past the attributes and three times (28 bytes) and four more ints (16 bytes).
    // The high int comes first, so the halves are joined by hand; masking stops a negative int
    // from filling the upper bits, e.g. hi 1, lo -1 gives 0x1FFFFFFFF.
    data.position(4+8+8+8+4+4+4+4);
    int hi32 = data.getInt();
    int lo32 = data.getInt();

    return ((hi32 & 0xFFFFFFFFL) << 32) |
            (lo32 & 0xFFFFFFFFL);
  }

}
