/*
 * Closeable contract for a mount point's payload stream. It hands out an entry writer per item and
 * writes thumbprint, reference, skip, heartbeat and end-of-entries entries, and any of these can
 * fail with IOException.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.common.Thumbprint;
import com.jalvelio.snapshot.PayloadEntryReference;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;

public interface MountPointPayloadWriter extends Closeable {

  MountPointPayloadEntryWriter createEntryWriter(long estimatedSize, OptionalInt ancestorItemId);

  void writeThumbprintEntry(Thumbprint thumbprint) throws IOException;

  void writeReferenceEntry(int itemId, Map<UUID, PayloadEntryReference> payloadReferences)
      throws IOException;

  void serviceHeartbeat() throws IOException;

  void entrySkipped(int baseItemId, int itemId) throws IOException;

  void writeEndOfEntries() throws IOException;
}
