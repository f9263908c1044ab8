/*
 * Contract for writing one payload entry: start it, pass its data in raw or chunked form, and
 * finish it as written, corrupt, stopped or unchanged. getType lets the list wrapper decide
 * whether a failure from a LOCAL writer can be tolerated.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.backup.patching.HardLinkTracker;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.common.hash.Hash;

import java.nio.ByteBuffer;

public interface MountPointPayloadEntryWriter {

  void writeEntryStart(int currentItemId, Thumbprint patchThumbprint);

  int writeEntryData(int dataOffset, int dataLength, byte[] data);

  int writeEntryData(
      int read,
      ByteBuffer chunk,
      int block1Len,
      Hash footprint1,
      int block2Len,
      Hash footprint2,
      byte[] prevFootprint1,
      byte[] prevFootprint2);

  void writeEntryEnd(int currentItemId, Thumbprint thumbprint, HardLinkTracker hardLinkTracker);

  void entryCorrupt(int currentItemId);

  void entryStopped(int currentItemId);

  void entryUnchanged(int currentItemId, Thumbprint thumbprint, HardLinkTracker hardLinkTracker);

  Type getType();

  enum Type {
    ONLINE,
    SNAPSHOT,
    LOCAL,
    ROLLUP
  }
}
