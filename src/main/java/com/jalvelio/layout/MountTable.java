/*
 * Converts between a list of MountEntry and the mount table bytes that a Layout carries. The
 * format is a 16-bit mount count, then for each mount a type byte, the path as a string array, the
 * index UUID and a 32-bit statistic count. Each statistic follows as its key and value, each a
 * 16-bit length plus UTF-8 bytes. toByteArray first sums the size of every field to allocate an
 * exact array, then writes it; toList reads the same format back.
 */
package com.jalvelio.layout;

import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.channel.ByteBufferDataInput;
import com.jalvelio.common.channel.ByteBufferDataOutput;
import com.jalvelio.common.channel.DataInput;
import com.jalvelio.common.channel.DataOutput;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MountTable
{
  private MountTable()
  {
  }

  public static ImmutableList<MountEntry> toList(TreePathFactory treePathFactory, byte[] mountTable) throws IOException
  {
    ImmutableList.Builder<MountEntry> builder = ImmutableList.builder();

    try (DataInput dataInput = new ByteBufferDataInput(mountTable))
    {
      // The count is read as signed 16-bit; a negative count skips the loop and gives an empty
      // list.
      short count = dataInput.readInt16();

      for (int i = 0; i < count; i++)
      {
        MountType type = parseMountType(dataInput.readInt8());
        TreePath path = treePathFactory.create(dataInput.readStringArray());
        UUID indexId = dataInput.readUuid();

        int mapLength = dataInput.readInt32();
        // If a key appears twice, the last value read is kept.
        Map<String, String> mountStatistics = new HashMap<>();

        for (int j = 0; j < mapLength; j++)
        {
          String mapKey = dataInput.readString();
          String mapValue = dataInput.readString();
          mountStatistics.put(mapKey, mapValue);
        }

        MountEntry entry = new MountEntry(type, path, indexId, mountStatistics);
        builder.add(entry);
      }
    }

    return builder.build();
  }

  public static byte[] toByteArray(ImmutableList<MountEntry> mounts) throws IOException
  {
    // The sum assumes writeStringArray writes a 2-byte element count and a 2-byte length before
    // each element. One ROOT mount with path ["a", "bc"] and no statistics takes 2 + 1 + 2 + 3 + 4
    // + 16 + 4 = 32 bytes.
    int size = 2;

    for (MountEntry mount : mounts)
    {
      size += 1;
      size += 2;

      for (String element : mount.getPath().toStringArray())
      {
        size += 2;
        size += element.getBytes(Charsets.UTF_8).length;
      }

      size += 16;
      size += 4;

      for (Map.Entry<String, String> statisticEntry : mount.getMountStatistics().entrySet())
      {
        size += 2;
        size += statisticEntry.getKey().getBytes(Charsets.UTF_8).length;
        size += 2;
        size += statisticEntry.getValue().getBytes(Charsets.UTF_8).length;
      }
    }

    byte[] array = new byte[size];

    try (DataOutput dataOutput = new ByteBufferDataOutput(array))
    {
      // The count is narrowed to 16 bits to match the readInt16 in toList.
      dataOutput.writeInt16((short) mounts.size());

      for (MountEntry mount : mounts)
      {
        // Type codes 0, 1 and 2 are the inverse of parseMountType, so changing one side alone
        // breaks reading.
        switch (mount.getType())
        {
          case ROOT:
            dataOutput.writeInt8((byte) 0);
            break;

          case RELATIVE:
            dataOutput.writeInt8((byte) 1);
            break;

          case META:
            dataOutput.writeInt8((byte) 2);
            break;

          default:
            throw new IllegalStateException("unknown mount type: " + mount.getType());
        }

        dataOutput.writeStringArray(mount.getPath().toStringArray());
        dataOutput.writeUuid(mount.getIndexId());

        Map<String, String> mountStatistics = mount.getMountStatistics();
        dataOutput.writeInt32(mountStatistics.size());
        for (Map.Entry<String, String> statisticEntry : mountStatistics.entrySet())
        {
          // strings are limited to 32767 bytes
          byte[] key = statisticEntry.getKey().getBytes(Charsets.UTF_8);
          // The check runs before the cast, so an overlong key fails instead of wrapping to a
          // negative length. This length-plus-bytes shape is what toList reads back with
          // readString.
          Preconditions.checkState(key.length <= Short.MAX_VALUE, "Invalid statistic key length");
          dataOutput.writeInt16((short) key.length);
          dataOutput.writeData(key);

          byte[] value = statisticEntry.getValue().getBytes(Charsets.UTF_8);
          Preconditions.checkState(value.length <= Short.MAX_VALUE, "Invalid statistic value length");
          dataOutput.writeInt16((short) value.length);
          dataOutput.writeData(value);
        }
      }
    }

    return array;
  }

  /**
   * Maps type bytes back to MountType; any other byte raises InvalidMountTypeException, which
   * stops toList.
   */
  private static MountType parseMountType(byte type) throws InvalidMountTypeException
  {
    switch (type)
    {
      case 0:
        return MountType.ROOT;

      case 1:
        return MountType.RELATIVE;

      case 2:
        return MountType.META;

      default:
        throw new InvalidMountTypeException(type);
    }
  }
}
