/*
 * Serializes a Layout into the byte format LayoutReader parses and appends a CRC32 of it. write
 * checks the version, builds the detail part, then fills a buffer sized to exactly the sum of the
 * field widths. If the size sum and the writes disagree, the final state check fails before
 * anything reaches the output. The buffer goes to the DataOutput in one call, followed by the
 * checksum; close closes that output.
 */
package com.jalvelio.layout;

import com.jalvelio.common.channel.ByteBufferDataOutput;
import com.jalvelio.common.channel.DataOutput;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

public class LayoutWriter implements Closeable
{
  private final ObjectMapper objectMapper;
  private final DataOutput dataOutput;

  public LayoutWriter(ObjectMapper objectMapper, DataOutput dataOutput)
  {
    Preconditions.checkNotNull(objectMapper, "objectMapper");
    Preconditions.checkNotNull(dataOutput, "dataOutput");
    this.objectMapper = objectMapper;
    this.dataOutput = dataOutput;
  }

  public void write(Layout layout) throws IOException
  {
    write(layout, Layout.MAGIC);
  }

  /**
   * Package-private so that a magic other than Layout.MAGIC can be written. The allowed version
   * range, 8 to 10, matches what the reader accepts.
   */
  void write(Layout layout, long magic) throws IOException
  {
    if (layout.getVersion() < Layout.LAYOUT_VERSION_8 || layout.getVersion() > Layout.LAYOUT_VERSION_CURRENT)
    {
      throw new InvalidLayoutVersionException(layout.getVersion());
    }

    LayoutWriter.LayoutDetailData detailData = getDetailData(layout);

    // The fixed fields come to 62 bytes. For example, version 9 with a 112-byte key table and a
    // 20-byte mount table needs 62 + 0 + 112 + 20 = 194 bytes.
    int capacity =
      8                       + // magic
      4                       + // version
      16                      + // account id
      8                       + // backup date
      16                      + // backup set
      1                       + // path case
      detailData.size()       + // detail
      4                       + // key table size
      1                       + // key count
      layout.getKeyTable().length +
      4                       + // mount table size
      layout.getMountTable().length;

    ByteBuffer bufferData = ByteBuffer.allocate(capacity);
    ByteBufferDataOutput bufferDataOutput = new ByteBufferDataOutput(bufferData);

    bufferDataOutput.writeInt64(magic);
    bufferDataOutput.writeInt32(layout.getVersion());
    bufferDataOutput.writeUuid(layout.getAccountId());
    bufferDataOutput.writeInt64(layout.getBackupDateInSeconds());
    bufferDataOutput.writeUuid(layout.getBackupSet());
    bufferDataOutput.writeBoolean(layout.isPathCaseSensitive());
    detailData.write(bufferDataOutput);
    // The size written includes the key-count byte that follows, which is why the reader subtracts
    // one. A 112-byte table is stored as size 113 with key count (112 - 48) / 32 = 2.
    bufferDataOutput.writeInt32(layout.getKeyTable().length + 1);
    byte keyCount = (byte) ((layout.getKeyTable().length - 32 - 16) / 32);
    bufferDataOutput.writeInt8(keyCount);
    bufferDataOutput.writeData(layout.getKeyTable());
    bufferDataOutput.writeInt32(layout.getMountTable().length);
    bufferDataOutput.writeData(layout.getMountTable());

    // Fails if the capacity sum and the bytes actually written disagree.
    Preconditions.checkState(!bufferData.hasRemaining());

    CRC32 crc32 = new CRC32();
    // The checksum covers the whole buffer, from the magic through the mount table, which is what
    // the reader recomputes over all bytes before the trailer.
    crc32.update(bufferData.array());
    dataOutput.writeData(bufferData.array());
    dataOutput.writeInt32((int) crc32.getValue());
  }

  /**
   * From version 10 the detail is JSON with a 4-byte length prefix; older versions write nothing,
   * so their detail is dropped.
   */
  private LayoutDetailData getDetailData(Layout layout) throws JsonProcessingException
  {
    if (layout.getVersion() >= Layout.LAYOUT_VERSION_10)
    {
      LayoutDetail detail = layout.getDetail();
      byte[] data = objectMapper.writeValueAsBytes(detail);
      return new LayoutDetailDataPresent(data);
    }
    else
    {
      return new LayoutDetailDataAbsent();
    }
  }

  /**
   * Pairs the byte count used in the capacity sum with the write that produces those bytes, so
   * both always come from the same object.
   */
  private interface LayoutDetailData
  {
    int size();
    void write(ByteBufferDataOutput output) throws IOException;
  }

  private static class LayoutDetailDataPresent implements LayoutDetailData
  {
    private final byte[] data;

    LayoutDetailDataPresent(byte[] data)
    {
      this.data = data;
    }

    @Override
    public int size()
    {
      return 4 + data.length;
    }

    @Override
    public void write(ByteBufferDataOutput output) throws IOException
    {
      output.writeInt32(data.length);
      output.writeData(data);
    }
  }

  private static class LayoutDetailDataAbsent implements LayoutDetailData
  {
    @Override
    public int size()
    {
      return 0;
    }

    @Override
    public void write(ByteBufferDataOutput output) throws IOException
    {
      // Do nothing
    }
  }

  @Override
  public void close() throws IOException
  {
    dataOutput.close();
  }
}
