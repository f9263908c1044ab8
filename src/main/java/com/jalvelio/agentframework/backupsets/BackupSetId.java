package com.jalvelio.agentframework.backupsets;

import com.jalvelio.util.text.StringUtils;

import java.util.Comparator;
import java.util.Objects;
import java.util.UUID;

/**
 * Names a backup set: its GUID (its identity), its number and its display name. Written
 * "guid;id;name" with the name encoded, as {@link BackupSetIdUtils#parse} reads it.
 */
public final class BackupSetId implements Comparable<BackupSetId> {
    /** The GUID of the default backup set. */
    public static final UUID DEFAULT_GUID = new UUID(0, 0);
    /** A mask selecting every backup set number (1 to 30). */
    public static final long MASK_ALL = (1L << 30) - 1;

    private static final Comparator<BackupSetId> ORDER = Comparator.comparingInt(BackupSetId::getId)
            .thenComparing(BackupSetId::getName, Comparator.nullsFirst(String::compareTo));

    private final UUID guid;
    private final int id;
    private String name;

    /**
     * @param guid the set's GUID; null stands for the default set
     */
    public BackupSetId(UUID guid, int id, String name) {
        this.guid = guid != null ? guid : DEFAULT_GUID;
        this.id = id;
        this.name = name;
    }

    public UUID getGUID() {
        return guid;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** Renames the set; its identity (GUID) stays. */
    public void setName(String name) {
        this.name = name;
    }

    public boolean isDefaultBackupSet() {
        return DEFAULT_GUID.equals(guid);
    }

    public String stream() {
        return guid + ";" + id + (name != null ? ";" + StringUtils.encode(name) : "");
    }

    @Override
    public int compareTo(BackupSetId other) {
        return ORDER.compare(this, other);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BackupSetId && guid.equals(((BackupSetId) o).guid);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(guid);
    }

    @Override
    public String toString() {
        return name != null ? name : guid.toString();
    }
}
