/*
 * Writes an index as a binary stream in a fixed order: header, then control markers (node listing
 * start, node end) with node, item and link entries allowed only between a listing start and
 * listing end, then end of entries, footer and close. The State enum enforces this order: each
 * write method checks the current state and moves it on. writeHeader builds an ExtraMapCache from
 * the declared extra keys, and every later extra map is written with it. Node ids are assigned
 * from 0 upward, item ids must be consecutive from 0, and the callback gets the byte positions of
 * node entries, listing starts and the footer.
 */
package com.jalvelio.indexio;

import com.jalvelio.backupset.BackupSetInfo;
import com.jalvelio.index.IndexCommonEntry;
import com.jalvelio.index.IndexEntryState;
import com.jalvelio.index.IndexItemCommonEntry;
import com.jalvelio.index.IndexLinkCommonEntry;
import com.jalvelio.index.IndexNodeCommonEntry;
import com.jalvelio.index.IndexNodeListingStartMarkerEntry;
import com.jalvelio.index.LinkType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;

public class IndexWriter implements IndexOutput {

  /**
   * Stamped into the header through persisted, so every written header carries this version.
   */
  static final int INDEX_VERSION = 10;

  private enum State {
    EXPECT_HEADER, EXPECT_CONTROL, EXPECT_ENTRIES, EXPECT_FOOTER, EXPECT_CLOSE, END
  }

  private final IndexDataOutput output;

  private final IndexCallback callback;

  private State state = State.EXPECT_HEADER;
  /**
   * Kept so items can look up their data format index.
   */
  private IndexHeader header;
  /**
   * Built in writeHeader; it is null before that, so no extra map can be written earlier.
   */
  private ExtraMapCache extraCache;

  /**
   * Id given to the next node; the first node gets 0.
   */
  private int nodeId = 0;

  /**
   * Starts at -1 so the first item id must be 0.
   */
  private int lastItemId = -1;

  public IndexWriter(IndexDataOutput output) {
    this(output, NoOpIndexCallback.INSTANCE);
  }

  public IndexWriter(IndexDataOutput output, IndexCallback callback) {
    Preconditions.checkNotNull(output, "output");
    Preconditions.checkNotNull(callback, "callback");
    this.output = output;
    this.callback = callback;
  }

  @Override
  public void writeHeader(IndexHeader header) throws IOException {
    Preconditions.checkState(state == State.EXPECT_HEADER,
        "%s expected, but state is %s", State.EXPECT_HEADER, state);
    // The persisted copy, not the argument, is what is written, stored and passed to the callback.
    header = header.persisted(INDEX_VERSION);
    this.header = header;
    output.writeInt32(header.getVersion());
    output.writeUuid(header.getIndexId());
    output.writeUuid(header.getAccountId());
    output.writeString(header.getComparator());
    output.writeBoolean(header.isPathCaseSensitive());
    output.writeStringArray(header.getIndexPath().toStringArray());
    output.writeInt64(header.getBackupDateInSeconds());
    output.writeString(header.getOperatingSystem());
    writeDataFormats(header.getDataFormats());
    // Keys are written and the cache built before any extra map, because the header's own extra
    // map already uses the cache.
    extraCache = writeExtraMapKeys(header.getExtraMapKeys());
    output.writeExtraMap(header.getExtra(), extraCache);
    output.writeUuid(header.getBackupSet());
    writeBackupSets(header.getBackupSets());
    callback.header(header);
    state = State.EXPECT_CONTROL;
  }

  @Override
  public boolean isEmpty() {
    // True only when no node and no item has been written; links and markers do not count.
    return nodeId == 0 && lastItemId == -1;
  }

  private void writeDataFormats(ImmutableList<String> dataFormats) throws IOException {
    // Count is written as a 16-bit prefix, followed by each format string in list order.
    output.writeInt16((short) dataFormats.size());
    for (String df : dataFormats) {
      output.writeString(df);
    }
  }

  private ExtraMapCache writeExtraMapKeys(ImmutableList<ExtraKeyInfo> extraKeys)
      throws IOException {
    final ExtraMapCache.Builder builder = ExtraMapCache.builder();
    output.writeInt16((short) extraKeys.size());
    for (ExtraKeyInfo ek : extraKeys) {
      builder.add(ek);
      output.writeString(ek.getKey());
      output.writeBoolean(ek.isDeduplicated());
    }
    return builder.build();
  }

  private void writeBackupSets(ImmutableList<BackupSetInfo> backupSets) throws IOException {
    // Allows 1 to 31 backup sets, so the count fits the single byte written next.
    Preconditions.checkArgument(backupSets.size() > 0, "empty backup set list");
    Preconditions.checkArgument(backupSets.size() < 32, "number of backup sets must be less than 32");
    output.writeInt8((byte) backupSets.size());
    for (BackupSetInfo bs : backupSets) {
      output.writeString(bs.getName());
      output.writeUuid(bs.getUuid());
      output.writeExtraMap(bs.getExtra(), extraCache);
    }
  }

  private void writeEntryType(IndexEntryType type) throws IOException {
    output.writeInt8(type.getId());
  }

  private void writeEntryState(IndexEntryState state) throws IOException {
    // These byte codes are the stored form of each state, so renumbering them changes the file
    // format.
    switch (state) {
      case REST:
        output.writeInt8((byte) 0);
        break;
      case CHANGED:
        output.writeInt8((byte) 1);
        break;
      case SCAN_ERROR:
        output.writeInt8((byte) 2);
        break;
      case PROCESS_ERROR:
        output.writeInt8((byte) 3);
        break;
      case SERVER_ERROR:
        output.writeInt8((byte) 4);
        break;
      case META:
        output.writeInt8((byte) 5);
        break;
      case META_ERROR:
        output.writeInt8((byte) 6);
        break;
      default:
        throw new IllegalStateException("unknown entry state: " + state);
    }
  }

  /**
   * Shared prefix of node, item and link entries, written before their type-specific fields.
   */
  private void writeCommonEntry(IndexCommonEntry entry) throws IOException {
    output.writeInt64(entry.getChangeTime());
    output.writeInt64(entry.getLastModified());
    output.writeString(entry.getName());
    writeEntryState(entry.getState());
    output.writeExtraMap(entry.getExtra(), extraCache);
  }

  @Override
  public void writeNode(IndexNodeCommonEntry node) throws IOException {
    Preconditions.checkState(state == State.EXPECT_ENTRIES,
        "%s expected, but state is %s", State.EXPECT_ENTRIES, state);
    // Taken before the type byte, so the callback position points at the start of the entry.
    final long position = output.position();
    writeEntryType(IndexEntryType.NODE);
    writeCommonEntry(node);
    // Post-increment: the first node written gets id 0, the next 1.
    final int id = nodeId++;
    output.writeInt32(id);
    callback.node(position, node, id);
  }

  @Override
  public void writeItem(IndexItemCommonEntry item) throws IOException {
    Preconditions.checkState(state == State.EXPECT_ENTRIES,
        "%s expected, but state is %s", State.EXPECT_ENTRIES, state);
    // Checked before anything is written, so a rejected item leaves no partial bytes; after items
    // 0 and 1 the next must be 2.
    checkItemId(item.getId());
    writeEntryType(IndexEntryType.ITEM);
    writeCommonEntry(item);
    output.writeInt32(item.getId());
    output.writeInt64(item.getScannedSize());
    // The format is stored as its index in the header's list; formats [x, y] and "y" give 1.
    output.writeInt8(getDataFormatId(item.getDataFormat()));
    output.writeThumbprint(item.getThumbprint());
  }

  @Override
  public void writeLink(IndexLinkCommonEntry link) throws IOException {
    Preconditions.checkState(state == State.EXPECT_ENTRIES,
        "entries expected, but state is %s", state);
    writeEntryType(IndexEntryType.LINK);
    writeCommonEntry(link);
    writeLinkType(link.getType());
  }

  @Override
  public void writeNodeListingStart(IndexNodeListingStartMarkerEntry markerEntry) throws IOException {
    Preconditions.checkState(state == State.EXPECT_CONTROL,
        "%s expected, but state is %s", State.EXPECT_CONTROL, state);
    final long position = output.position();
    writeEntryType(IndexEntryType.NODE_LISTING_START);
    output.writeExtraMap(markerEntry.getExtra(), extraCache);
    callback.nodeListingStart(position);
    state = State.EXPECT_ENTRIES;
  }

  @Override
  public void writeNodeListingEnd() throws IOException {
    Preconditions.checkState(state == State.EXPECT_ENTRIES,
        "%s expected, but state is %s", State.EXPECT_ENTRIES, state);
    writeEntryType(IndexEntryType.NODE_LISTING_END);
    state = State.EXPECT_CONTROL;
  }

  @Override
  public void writeNodeEnd() throws IOException {
    Preconditions.checkState(state == State.EXPECT_CONTROL,
        "%s expected, but state is %s", State.EXPECT_CONTROL, state);
    writeEntryType(IndexEntryType.NODE_END);
    // State stays EXPECT_CONTROL, so several node ends, a listing start or end of entries may
    // follow.
    state = State.EXPECT_CONTROL;
  }

  private byte getDataFormatId(String dataFormat) {
    int idx = header.getDataFormats().indexOf(dataFormat);
    if (idx == -1) {
      throw new IllegalStateException("unknown data format: " + dataFormat);
    }
    return (byte) idx;
  }

  private void checkItemId(int itemId) {
    Preconditions.checkArgument(itemId == lastItemId + 1, "item id %s must be one larger than last item id %s",
        itemId, lastItemId);
    lastItemId = itemId;
  }

  /**
   * Link types are stored as codes 0 for ITEM and 2 for NODE.
   */
  private void writeLinkType(LinkType type) throws IOException {
    switch (type) {
      case ITEM:
        output.writeInt8((byte) 0);
        break;
      case NODE:
        output.writeInt8((byte) 2);
        break;
      default:
        throw new IllegalStateException("unknown link type: " + type);
    }
  }

  @Override
  public void writeEndOfEntries() throws IOException {
    Preconditions.checkState(state == State.EXPECT_CONTROL,
        "%s expected, but state is %s", State.EXPECT_CONTROL, state);
    writeEntryType(IndexEntryType.END_OF_ENTRIES);
    state = State.EXPECT_FOOTER;
  }

  @Override
  public void writeFooter(IndexFooter footer) throws IOException {
    Preconditions.checkState(state == State.EXPECT_FOOTER,
        "%s expected, but state is %s", State.EXPECT_FOOTER, state);
    long position = output.position();
    output.writeExtraMap(footer.getExtra(), extraCache);
    callback.footer(position, footer, extraCache);
    state = State.EXPECT_CLOSE;
  }

  @Override
  public void close() throws IOException {
    // Close is idempotent once END is reached.
    if (state == State.END) {
      return;
    }
    try {
      // The output is closed before the state check, so an early close still releases it and then
      // throws; finally sets END, so a second close returns quietly.
      output.close();
      Preconditions.checkState(state == State.EXPECT_CLOSE,
          "%s expected, but state is %s", State.EXPECT_CLOSE, state);
    } finally {
      state = State.END;
    }
  }
}
