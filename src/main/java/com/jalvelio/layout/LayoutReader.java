/*
 * Checks a serialized layout byte array and parses it into a Layout. read first verifies a
 * trailing 4-byte CRC32 over all preceding bytes. It then reads the magic number, the version, the
 * fixed header fields, a JSON detail block (present only from version 10), the key table and the
 * mount table, in the order LayoutWriter writes them. Failures raise InvalidLayoutException or its
 * magic and version variants, or fail the key-count state check.
 */
package com.jalvelio.layout;

import com.jalvelio.common.channel.ByteBufferDataInput;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.UUID;
import java.util.zip.CRC32;

public class LayoutReader
{
  private final ObjectMapper objectMapper;
  private final byte[] data;
  /** Null when layouts without a detail block keep an empty detail. */
  private final OsDetailSupplier osDetailSupplier;

  /**
   * The byte array is kept as given, not copied, and every read call parses it again.
   */
  @SuppressFBWarnings(value = "EI_EXPOSE_REP2")
  public LayoutReader(ObjectMapper objectMapper, byte[] data)
  {
    this(null, objectMapper, data);
  }

  /**
   * As the two-argument form, but a layout older than version 10 gets a detail naming this
   * machine's operating system.
   */
  @SuppressFBWarnings(value = "EI_EXPOSE_REP2")
  public LayoutReader(OsDetailSupplier osDetailSupplier, ObjectMapper objectMapper, byte[] data)
  {
    Preconditions.checkNotNull(objectMapper, "objectMapper");
    this.osDetailSupplier = osDetailSupplier;
    Preconditions.checkNotNull(data, "data");
    this.objectMapper = objectMapper;
    this.data = data;
  }

  public Layout read() throws IOException
  {
    // The CRC trailer alone needs 4 bytes, so shorter input cannot be checked.
    if (data.length < 4)
    {
      throw new InvalidLayoutException("Not enough data to be a valid layout");
    }

    CRC32 crc32 = new CRC32();
    int crcPosition = data.length - 4;
    crc32.update(data, 0, crcPosition);
    // getValue returns the checksum in the low 32 bits of a long; the int cast keeps exactly those
    // bits, matching the int assembled from the trailer.
    int computedCrc32 = (int) crc32.getValue();
    // Big-endian: the first trailer byte is the most significant. Masking with 0xff stops a
    // negative byte such as 0x80 from sign-extending over the higher bits.
    int readCrc32 = (
      ((data[crcPosition] & 0xff) << 24) +
      ((data[crcPosition + 1] & 0xff) << 16) +
      ((data[crcPosition + 2] & 0xff) << 8) +
      ((data[crcPosition + 3] & 0xff))
    );

    if (computedCrc32 != readCrc32)
    {
      throw new InvalidLayoutException("CRCs do not match");
    }

    // Reading starts at offset 0; the 4 trailer bytes are left unread at the end.
    ByteBufferDataInput input = new ByteBufferDataInput(ByteBuffer.wrap(data));

    long magic = input.readInt64();
    if (magic != Layout.MAGIC)
    {
      throw new InvalidLayoutMagicException(magic);
    }

    int version = input.readInt32();

    if (version != Layout.LAYOUT_VERSION_CURRENT && version != Layout.LAYOUT_VERSION_9 && version != Layout.LAYOUT_VERSION_8)
    {
      throw new InvalidLayoutVersionException(version);
    }

    UUID accountId = input.readUuid();
    long backupDateInSeconds = input.readInt64();
    UUID backupSet = input.readUuid();
    boolean pathCaseSensitive = input.readBoolean();

    LayoutDetail detail;

    // Versions before 10 have no detail bytes in the stream, so their detail is built without
    // consuming any input.
    if (version >= Layout.LAYOUT_VERSION_10)
    {
      detail = readDetail(input);
    }
    else if (osDetailSupplier != null)
    {
      detail = new LayoutDetail(Collections.emptyMap(), Collections.emptyMap(), osDetailSupplier.get());
    }
    else
    {
      detail = new LayoutDetail(Collections.emptySet());
    }

    int keyTableSize = input.readInt32();
    byte keyCount = input.readInt8();

    // The stored size counts the key-count byte just read, so the table itself is one byte
    // shorter. A 112-byte table gives (112 - 48) / 32 = 2 keys, and any mismatch with the stored
    // count fails.
    byte[] keyTable = new byte[keyTableSize - 1];
    Preconditions.checkState(keyCount == (byte) ((keyTable.length - 32 - 16) / 32));

    input.readFully(keyTable, 0, keyTableSize - 1);

    int mountTableSize = input.readInt32();
    byte[] mountTable = new byte[mountTableSize];
    input.readFully(mountTable, 0, mountTableSize);

    return new Layout(version, accountId, backupDateInSeconds, backupSet, pathCaseSensitive,
      detail, keyTable, mountTable);
  }

  private LayoutDetail readDetail(ByteBufferDataInput input) throws IOException
  {
    // The detail is length-prefixed JSON; empty strings in it are read as null objects.
    int bodyLength = input.readInt32();
    byte[] body = new byte[bodyLength];
    input.readFully(body, 0, bodyLength);

    return objectMapper
            .readerFor(LayoutDetail.class)
            .with(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT)
            .readValue(body);
  }
}
