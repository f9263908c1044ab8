/*
 * Reads a base backup's payload entries and index entries sequentially while a new backup asks for
 * them by item id or thumbprint. Payload entries arrive in ascending item id order. One look-ahead
 * entry, read past the requested id, is held for a later request, and entries with lower ids are
 * drained and closed. Ids must be requested in ascending order, because nothing already passed
 * over can be read again.
 */
package com.jalvelio.backup.snapshot;

import com.jalvelio.common.Thumbprint;
import com.jalvelio.index.IndexEntry;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.indexio.IndexEntryReader;
import com.jalvelio.payload.EntryResult;
import com.jalvelio.payload.PayloadEntryHeader;
import com.jalvelio.payload.PayloadEntryReader;
import com.jalvelio.payload.PayloadEntryReaderResult;
import com.jalvelio.snapshot.PayloadReader;

import java.io.Closeable;
import java.io.IOException;
import java.util.Optional;

public class LocalCopyPayloadReader implements Closeable {
  /**
   * Marks that no look-ahead entry is held.
   */
  private static int UNSET_ENTRY_ID = Integer.MIN_VALUE;
  private final PayloadReader payloadReader;
  private final IndexEntryReader indexEntryReader;
  private int futureEntryId = UNSET_ENTRY_ID;
  /**
   * Entry already read whose id was above the last requested id; kept for the matching later call.
   */
  private EntryResult futureEntry = null;
  /**
   * Set once the end-of-entries marker is seen; all later calls return empty.
   */
  private boolean done;

  public LocalCopyPayloadReader(PayloadReader payloadReader, IndexEntryReader indexEntryReader) {
    this.payloadReader = payloadReader;
    this.indexEntryReader = indexEntryReader;
  }

  private void futureEntryConsumed() {
    futureEntryId = UNSET_ENTRY_ID;
    futureEntry = null;
  }

  /**
   * With payload ids 2, 5 and 9: asking for 1 reads 2, holds it and returns empty; asking for 2
   * returns the held entry; asking for 3 reads 5 and holds it; asking for 5 returns it.
   */
  public Optional<EntryResult> getPayloadEntry(int id) throws IOException {
    if (done) {
      return Optional.empty();
    }
    if (futureEntry != null) {
      int entryId = futureEntryId;
      EntryResult entry = futureEntry;
      if (entryId == id) {
        futureEntryConsumed();
        return Optional.of(entry);
      } else if (entryId > id) {
        return Optional.empty();
      } else if (entryId < id) {
        // A held entry below the requested id can never be asked for again, so it is drained and
        // closed before reading on.
        try (PayloadEntryReader reader = entry.getReader()) {
          reader.consumeFully();
        }
        futureEntryConsumed();
      }
    }
    while (true) {
      PayloadEntryReaderResult baseEntry = payloadReader.readEntry();
      if (baseEntry.getType() == PayloadEntryReaderResult.Type.END_OF_ENTRIES) {
        done = true;
        return Optional.empty();
      } else if (baseEntry.getType() != PayloadEntryReaderResult.Type.ENTRY) {
        // Results other than entries and the end marker are skipped.
        continue;
      }
      EntryResult basePayloadEntry = (EntryResult) baseEntry;
      PayloadEntryReader reader = basePayloadEntry.getReader();
      PayloadEntryHeader header = reader.header();
      int entryId = header.getItemId();
      if (entryId > id) {
        futureEntryId = entryId;
        futureEntry = basePayloadEntry;
        return Optional.empty();
      } else if (entryId == id) {
        // Returned with its reader still open for the caller.
        return Optional.of(basePayloadEntry);
      } else if (entryId < id) {
        // Lower ids are drained so the stream moves to the next entry; finally closes the reader
        // even if draining fails.
        try {
          reader.consumeFully();
        } finally {
          reader.close();
        }
      }
    }
  }

  /**
   * Scans forward from where the previous call stopped; a null entry ends the scan with empty, and
   * entries passed over are not revisited.
   */
  public Optional<IndexItemCommonEntry> getBaseIndexEntry(Thumbprint thumbprint)
      throws IOException {
    IndexEntry indexEntry;
    while ((indexEntry = indexEntryReader.readEntry()) != null) {
      if (!(indexEntry instanceof IndexItemCommonEntry)) {
        continue;
      }
      IndexItemCommonEntry baseIndexEntry = (IndexItemCommonEntry) indexEntry;
      if (baseIndexEntry.getThumbprint().equals(thumbprint)) {
        return Optional.of(baseIndexEntry);
      }
    }
    return Optional.empty();
  }

  public PayloadReader getPayloadReader() {
    return payloadReader;
  }

  @Override
  public void close() throws IOException {
    payloadReader.close();
  }
}
