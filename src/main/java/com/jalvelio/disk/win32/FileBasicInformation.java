/*
 * Reads a 40-byte little-endian record with four file times at 0, 8, 16 and 24 and attributes at
 * 32, the layout BasicFileAttributeData also reads.
 */
package com.jalvelio.disk.win32;

import com.jalvelio.common.extra.ExtraData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class FileBasicInformation {
  static final int SIZE_IN_BYTES = 40;

  private final ByteBuffer data;

  FileBasicInformation(byte[] data) {
    this.data = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
  }

  long getCreationTime() {
    data.position(0);
    return Win32FileUtils.windowsFileTimeToJavaTime(data.getLong());
  }

  long getLastAccessTime() {
    data.position(8);
    return Win32FileUtils.windowsFileTimeToJavaTime(data.getLong());
  }

  long getLastWriteTime() {
    data.position(16);
    return Win32FileUtils.windowsFileTimeToJavaTime(data.getLong());
  }

  long getChangeTime() {
    data.position(24);
    return Win32FileUtils.windowsFileTimeToJavaTime(data.getLong());
  }

  int getFileAttributes(){
    data.position(32);
    return data.getInt();
  }

  ExtraData toExtraData() {
    // Passes the array wrapped in the constructor to ExtraData.of with no re-encoding, since it
    // already has the basic layout.
    return ExtraData.of(data.array());
  }
}
