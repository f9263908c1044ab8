/*
 * Holds a backup set's name, UUID and extra map in final fields; all three must be non-null when
 * the object is built, and together they decide equality and the hash code.
 */
package com.jalvelio.backupset;

import com.jalvelio.common.extra.ExtraMap;

import java.util.UUID;

import static com.google.common.base.Preconditions.checkNotNull;

public class BackupSetInfo {
  private final String name;
  private final UUID uuid;
  private final ExtraMap extra;

  /**
   * checkNotNull throws NullPointerException with the given label, so an instance never holds a
   * null field and equals and hashCode can call methods on each one without checks.
   */
  public BackupSetInfo(String name, UUID uuid, ExtraMap extra) {
    checkNotNull(name, "name");
    checkNotNull(uuid, "uuid");
    checkNotNull(extra, "extra");

    this.name = name;
    this.uuid = uuid;
    this.extra = extra;
  }

  public String getName() {
    return name;
  }

  public UUID getUuid() {
    return uuid;
  }

  public ExtraMap getExtra() {
    return extra;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    BackupSetInfo that = (BackupSetInfo) o;

    if (!extra.equals(that.extra)) return false;
    if (!name.equals(that.name)) return false;
    if (!uuid.equals(that.uuid)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Combines name, uuid and extra in order with the multiplier 31, which are the same three
    // fields equals compares.
    int result = name.hashCode();
    result = 31 * result + uuid.hashCode();
    result = 31 * result + extra.hashCode();
    return result;
  }
}
