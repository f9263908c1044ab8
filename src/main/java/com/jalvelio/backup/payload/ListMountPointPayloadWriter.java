/*
 * Sends payload-writer calls to a fixed list of writers in list order. createEntryWriter builds
 * one entry writer per member and wraps them in a ListMountPointPayloadEntryWriter, which handles
 * per-entry failures. The other methods call each member in turn and let the first IOException
 * propagate, so the remaining members are not called.
 */
package com.jalvelio.backup.payload;

import com.jalvelio.common.Closeables;
import com.jalvelio.common.Thumbprint;
import com.jalvelio.snapshot.PayloadEntryReference;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.stream.Collectors;

public class ListMountPointPayloadWriter implements MountPointPayloadWriter {

  private final List<MountPointPayloadWriter> writers;

  public ListMountPointPayloadWriter(List<MountPointPayloadWriter> writers) {

    // The list is kept by reference, not copied, so the caller's list is the one that gets
    // iterated.
    this.writers = writers;
  }

  @Override
  public MountPointPayloadEntryWriter createEntryWriter(long size, OptionalInt baseItemId) {

    // Every member receives the same size and base item id, and the entry writers keep the
    // members' order.
    var entryWriters =
        this.writers.stream()
            .map(writer -> writer.createEntryWriter(size, baseItemId))
            .collect(Collectors.toList());

    return new ListMountPointPayloadEntryWriter(entryWriters);
  }

  @Override
  public void writeThumbprintEntry(Thumbprint thumbprint) throws IOException {

    for (var writer : this.writers) {

      writer.writeThumbprintEntry(thumbprint);
    }
  }

  @Override
  public void writeReferenceEntry(int itemId, Map<UUID, PayloadEntryReference> payloadReferences)
      throws IOException {

    for (var writer : this.writers) {

      writer.writeReferenceEntry(itemId, payloadReferences);
    }
  }

  @Override
  public void serviceHeartbeat() throws IOException {

    for (var writer : this.writers) {

      writer.serviceHeartbeat();
    }
  }

  @Override
  public void writeEndOfEntries() throws IOException {

    for (var writer : this.writers) {

      writer.writeEndOfEntries();
    }
  }

  @Override
  public void entrySkipped(int baseItemId, int itemId) throws IOException {

    for (var writer : this.writers) {

      writer.entrySkipped(baseItemId, itemId);
    }
  }

  @Override
  public void close() throws IOException {

    Closeables.close(this.writers);
  }
}
