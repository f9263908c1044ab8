/*
 * Holds the decoded fields of a layout record: the format version, the account and backup-set ids,
 * the backup time in epoch seconds, the path case flag, a detail object and two opaque byte
 * tables. LayoutReader builds it and LayoutWriter serializes it. The byte arrays are copied on the
 * way in and on the way out. Each modifier returns a new Layout with one field replaced, so an
 * instance never changes after construction.
 */
package com.jalvelio.layout;

import com.google.common.base.Preconditions;

import java.time.Instant;
import java.util.Arrays;
import java.util.UUID;

public class Layout
{
  /**
   * The reader accepts versions 8 to 10 and the writer emits them; only version 10 and later
   * carries the detail block.
   */
  static final int LAYOUT_VERSION_8 = 8, LAYOUT_VERSION_9 = 9, LAYOUT_VERSION_10 = 10, LAYOUT_VERSION_CURRENT = 10;
  static final long MAGIC = 4698734680634694154L;

  private final int version;
  private final UUID accountId;
  private final long backupDateInSeconds;
  private final UUID backupSet;
  private final boolean pathCaseSensitive;
  private final LayoutDetail detail;
  private final byte[] keyTable;
  private final byte[] mountTable;

  /**
   * Public callers always get the current version; the package-private form lets the reader and
   * version() set another one.
   */
  public Layout(UUID accountId, long backupDateInSeconds, UUID backupSet, boolean pathCaseSensitive,
                LayoutDetail detail, byte[] keyTable, byte[] mountTable)
  {
    this(LAYOUT_VERSION_CURRENT, accountId, backupDateInSeconds, backupSet, pathCaseSensitive,
      detail, keyTable, mountTable);
  }

  Layout(int version, UUID accountId, long backupDateInSeconds, UUID backupSet, boolean pathCaseSensitive,
         LayoutDetail detail, byte[] keyTable, byte[] mountTable)
  {
    // detail is the only reference field that is not checked, so it may be null.
    Preconditions.checkNotNull(accountId, "accountId");
    Preconditions.checkNotNull(backupSet, "backupSet");
    Preconditions.checkNotNull(keyTable, "keyTable");
    Preconditions.checkNotNull(mountTable, "mountTable");

    this.version = version;
    this.accountId = accountId;
    this.backupSet = backupSet;
    this.backupDateInSeconds = backupDateInSeconds;
    this.pathCaseSensitive = pathCaseSensitive;
    this.detail = detail;
    this.keyTable = Arrays.copyOf(keyTable, keyTable.length);
    this.mountTable = Arrays.copyOf(mountTable, mountTable.length);
  }

  public int getVersion()
  {
    return version;
  }

  public UUID getAccountId()
  {
    return accountId;
  }

  public long getBackupDateInSeconds()
  {
    return backupDateInSeconds;
  }

  /**
   * Gives the same moment as backupDateInSeconds; for example, 60 is one minute past the epoch.
   */
  public Instant getBackupDate()
  {
    return Instant.ofEpochSecond(backupDateInSeconds);
  }

  public UUID getBackupSet()
  {
    return backupSet;
  }

  public boolean isPathCaseSensitive()
  {
    return pathCaseSensitive;
  }

  public byte[] getKeyTable()
  {
    return Arrays.copyOf(keyTable, keyTable.length);
  }

  public byte[] getMountTable()
  {
    return Arrays.copyOf(mountTable, mountTable.length);
  }

  public LayoutDetail getDetail()
  {
    return detail;
  }

  public Layout keyTable(byte[] keyTable)
  {
    return new Layout(version, accountId, backupDateInSeconds, backupSet, pathCaseSensitive,
      detail, keyTable, mountTable);
  }

  public Layout mountTable(byte[] mountTable)
  {
    return new Layout(version, accountId, backupDateInSeconds, backupSet, pathCaseSensitive,
      detail, keyTable, mountTable);
  }

  public Layout detail(LayoutDetail detail)
  {
    return new Layout(version, accountId, backupDateInSeconds, backupSet, pathCaseSensitive,
      detail, keyTable, mountTable);
  }

  /**
   * Changes only the version number and keeps every other field; writing at a version below 10
   * then drops the detail.
   */
  public Layout version(int version)
  {
    return new Layout(version, accountId, backupDateInSeconds, backupSet, pathCaseSensitive,
      detail, keyTable, mountTable);
  }
}
