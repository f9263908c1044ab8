/*
 * Decodes a 36-byte little-endian attribute record: attributes at 0, three file times from offset
 * 4, and a file size split into high and low ints at 28. getBasicInfo rearranges it into the
 * 40-byte layout BasicFileAttributeData reads.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.extra.ExtraData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class FileAttributeData {

  static final int SIZEOF_WIN32_FILE_ATTRIBUTE_DATA = 36;
  protected final ByteBuffer data;

  FileAttributeData(byte[] data) {
      this.data = ByteBuffer.wrap(data);
      this.data.order(ByteOrder.LITTLE_ENDIAN);    // windows API always uses LE
  }

  int getFileAttributes() {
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

  long getFileSize() {
    data.position(4+8+8+8);
    int hi32 = data.getInt();
    int lo32 = data.getInt();

    // The high int comes first; masking the low int keeps its sign from spreading, e.g. hi 0, lo
    // -1 gives 4294967295.
    return ((long)hi32 << 32) |
            (lo32 & 0xFFFFFFFFL);
  }

  ExtraData getBasicInfo() {
    byte[] basic = new byte[40];

    // The three times (24 bytes from offset 4) land at 0; the change-time slot at 24 stays zero
    // because this record has no change time.
    int off = 4;
    int len = 24;
    data.position(off);
    data.get(basic, 0, len);

    off = 0;
    len = 4;
    data.position(off);
    data.get(basic, 32, len);   // dwFileAttribs after all four times

    return ExtraData.of(basic);
  }


}
