/*
 * Static helpers for backup set identifiers: parsing the form "guid;id;name", turning combo box
 * contents into sorted unique BackupSetId items, converting UUIDs to and from 16-byte arrays, and
 * mapping a set number to a bit mask.
 */
package com.jalvelio.agentframework.backupsets;

import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.text.StringUtils;
import com.jalvelio.util.type.Cast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupSetIdUtils {
  private static final Logger LOGGER = LoggerFactory.getLogger(BackupSetId.class);
  private static final BackupSetId DEFAULT = new BackupSetId(BackupSetId.DEFAULT_GUID,0 , Shortcuts.$S("B_S_Default")); 
  
  public static BackupSetId getDefaultInstance() {
    return DEFAULT;
  }
  
  public static BackupSetId getInstance(UUID guid) {
    return new BackupSetId(guid, -1, "Backup set");
  }

  public static BackupSetId parse(String backupSet) throws ParseException {
    if (!StringUtils.hasText(backupSet))
      return null;

    // Split drops trailing empty fields, so input made only of semicolons, such as ";;", yields no
    // parts and an id with a null guid, 0 and a null name.
    String[] parts = backupSet.split(";");

    if (parts.length == 0)
      return new BackupSetId(null, 0, null);
    else {

      UUID guid = Cast.cast(parts[0], UUID.class);
      // Missing fields fall back to defaults: "guid;5" gives id 5 and a null name.
      int id = parts.length > 1 ? Cast.toInt(parts[1]) : 0;
      String name = parts.length > 2 ? StringUtils.decode(parts[2]) : null;

      return new BackupSetId(guid, id, name);
    }
  }

  public static ComboBoxModel convert(ComboBoxModel model) {
    if (model == null)
      return null;

    int count = model.getSize();

    List<BackupSetId> result = new ArrayList<>(count);

    for (int i = 0; i < count; i++) {
      Object obj = model.getElementAt(i);

      try {

        BackupSetId item;
        if (obj instanceof BackupSetId)
          item = (BackupSetId) obj;
        else if (obj != null)
          item = parse(obj.toString());
        else
          item = new BackupSetId(null, 0, null);

        // Entries that are not BackupSetId are parsed from their text; blank text parses to null
        // and is skipped, equal items are kept once, and a failed parse is logged without stopping
        // the loop.
        if (item != null && !result.contains(item))
          result.add(item);
      } catch (ParseException e) {
        LOGGER.error("Could not convert \"" + obj + "\" to " + BackupSetId.class.getName(), e);
      }
    }

    Collections.sort(result);

    return new DefaultComboBoxModel(result.toArray());
  }

  public static byte[] toByteArray(UUID guid) {
    if (guid == null)
      guid = new UUID(0, 0);

    // Each long is written high byte first, most significant half then least, so the result is 16
    // bytes; null is encoded as new UUID(0, 0).
    try (ByteArrayOutputStream out = new ByteArrayOutputStream(Long.BYTES * 2); DataOutputStream dout = new DataOutputStream(out)) {
      dout.writeLong(guid.getMostSignificantBits());
      dout.writeLong(guid.getLeastSignificantBits());
      dout.flush();

      return out.toByteArray();
    } catch (IOException e) {
      LOGGER.error("Failed to convert guid to byte array.", e);
      return new byte[Long.BYTES * 2];
    }
  }

  public static UUID toGUID(byte[] data) {
    if (data == null || data.length == 0)
      return new UUID(0, 0);

    // Only the first 16 bytes are read; fewer bytes raise an EOFException that is logged and
    // mapped to new UUID(0, 0).
    try (ByteArrayInputStream in = new ByteArrayInputStream(data); DataInputStream din = new DataInputStream(in)) {
      long guidHigh = din.readLong();
      long guidLow = din.readLong();

      return new UUID(guidHigh, guidLow);
    } catch (IOException e) {
      LOGGER.error("Failed to convert byte array to guid.", e);
      return new UUID(0, 0);
    }
  }
  
  public static long numberToMask(int number) {
    // Numbers 1 to 30 map to a single bit, so 3 gives 1 << 2 = 4; zero, negatives and values above
    // 30 give MASK_ALL.
    if (number>0 && number<=30) {
      return 1 << number-1;
    }
    return BackupSetId.MASK_ALL;
  }
  
}
