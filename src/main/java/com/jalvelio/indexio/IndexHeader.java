/*
 * Holds the immutable description of one index: its ids, comparator name, path case flag, mount
 * path, backup time, operating system, backup sets, data formats, extra map keys and extra map.
 * The public constructor delegates to the package-private one with UNKNOWN_VERSION, and that
 * constructor validates every argument before assigning fields. persisted(int) is the only way to
 * get a header with a real version, and it builds a new instance through the same validating
 * constructor. equals, hashCode and toString all read the full field set, so a new field must be
 * added to each of them.
 */
package com.jalvelio.indexio;

import com.jalvelio.backupset.BackupSetInfo;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.extra.ExtraMap;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import lombok.Getter;

import java.util.Objects;
import java.util.UUID;

/**
 * Immutable index header. The version stays UNKNOWN_VERSION until a copy is made with
 * persisted(int).
 */
public class IndexHeader {
    
    /**
     * Marks a header that has not been given a persisted version.
     */
    public static final int UNKNOWN_VERSION = -1;
    
    /**
     * Differs from the node index magic checked in IndexRandomReader.header().
     */
    public static final long MAGIC = 4698746762377697802L;
    
    /**
     * Holds UNKNOWN_VERSION (-1) for headers built through the public constructor, and the value
     * passed to persisted for copies.
     */
    @Getter
    private final int version;
    
    @Getter
    private final UUID indexId;
    
    @Getter
    private final UUID accountId;
    
    @Getter
    private final String comparator;
    
    @Getter
    private final boolean pathCaseSensitive;
    
    /**
     * The only reference field allowed to be null, which is why equals and hashCode go through
     * Objects helpers for it alone.
     */
    @Getter
    private final TreePath indexPath;
    
    @Getter
    private final long backupDateInSeconds;
    
    @Getter
    private final String operatingSystem;
    
    @Getter
    private final UUID backupSet;
    
    /**
     * Guaranteed non-empty by the constructor, as is dataFormats.
     */
    @Getter
    private final ImmutableList<BackupSetInfo> backupSets;
    
    @Getter
    private final ImmutableList<String> dataFormats;
    
    /**
     * Must be non-null but may be empty, unlike dataFormats and backupSets.
     */
    @Getter
    private final ImmutableList<ExtraKeyInfo> extraMapKeys;
    
    @Getter
    private final ExtraMap extra;

    /**
     * Builds a header with UNKNOWN_VERSION.
     */
    public IndexHeader(
            UUID indexId,
            UUID accountId,
            String comparator,
            boolean pathCaseSensitive,
            TreePath indexPath,
            long backupDateInSeconds,
            String operatingSystem,
            ImmutableList<String> dataFormats,
            ImmutableList<ExtraKeyInfo> extraMapKeys,
            ExtraMap extra,
            UUID backupSet,
            ImmutableList<BackupSetInfo> backupSets) {
        // Code outside this package can only reach this constructor, so it cannot choose a
        // version; only persisted, within the package, assigns one.
        this(UNKNOWN_VERSION, indexId, accountId, comparator, pathCaseSensitive, indexPath, backupDateInSeconds, operatingSystem,
                dataFormats, extraMapKeys, extra, backupSet, backupSets);
    }
    
    /**
     * Every reference argument except indexPath must be non-null, and dataFormats and backupSets
     * must each hold at least one element. A failed check throws before any field is set.
     */
    IndexHeader(
            int version,
            UUID indexId,
            UUID accountId,
            String comparator,
            boolean pathCaseSensitive,
            TreePath indexPath,
            long backupDateInSeconds,
            String operatingSystem,
            ImmutableList<String> dataFormats,
            ImmutableList<ExtraKeyInfo> extraMapKeys,
            ExtraMap extra,
            UUID backupSet,
            ImmutableList<BackupSetInfo> backupSets) {
        Preconditions.checkNotNull(indexId, "indexId");
        Preconditions.checkNotNull(accountId, "accountId");
        Preconditions.checkNotNull(comparator, "comparator");
        Preconditions.checkNotNull(operatingSystem, "operatingSystem");
        Preconditions.checkNotNull(dataFormats, "dataFormats");
        Preconditions.checkNotNull(extraMapKeys, "extraMapKeys");
        Preconditions.checkNotNull(extra, "extra");
        Preconditions.checkNotNull(backupSet, "backupSet");
        Preconditions.checkNotNull(backupSets, "backupSets");
        // The emptiness checks come after the null checks, so a null list fails with a
        // NullPointerException naming it rather than failing inside isEmpty.
        Preconditions.checkArgument(!dataFormats.isEmpty(), "must contain at least one data format");
        Preconditions.checkArgument(!backupSets.isEmpty(), "must contain at least one backup set");

        // Arguments are stored as given, with no copying; the lists are ImmutableList, so they
        // cannot be changed through this header.
        this.version = version;
        this.indexId = indexId;
        this.accountId = accountId;
        this.pathCaseSensitive = pathCaseSensitive;
        this.indexPath = indexPath;
        this.comparator = comparator;
        this.backupDateInSeconds = backupDateInSeconds;
        this.operatingSystem = operatingSystem;
        this.backupSet = backupSet;
        this.backupSets = backupSets;
        this.extra = extra;
        this.dataFormats = dataFormats;
        this.extraMapKeys = extraMapKeys;
    }

    /**
     * Returns a new header with the given version and leaves this one unchanged.
     */
    IndexHeader persisted(int version) {
        // The copy shares the same list, path and extra map references with this header, and it is
        // validated again by the constructor.
        return new IndexHeader(version, indexId, accountId, comparator, pathCaseSensitive,  indexPath, backupDateInSeconds, operatingSystem,
                dataFormats, extraMapKeys, extra, backupSet, backupSets);
    }

    /**
     * Version is compared too, so a header and its persisted copy are never equal. The lists are
     * compared element by element, in order.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes rather than using instanceof, so an instance of a subclass never
        // equals a plain IndexHeader.
        if (o == null || getClass() != o.getClass()) return false;

        IndexHeader that = (IndexHeader) o;

        if (version != that.version) return false;
        // Plain equals is safe on these fields because the constructor rejected null for all of
        // them except indexPath.
        if (!indexId.equals(that.indexId)) return false;
        if (!accountId.equals(that.accountId)) return false;
        if (backupDateInSeconds != that.backupDateInSeconds) return false;
        if (pathCaseSensitive != that.pathCaseSensitive) return false;
        if (!Objects.equals(indexPath, that.indexPath)) return false;
        if (!backupSet.equals(that.backupSet)) return false;
        if (!Iterables.elementsEqual(backupSets, that.backupSets)) return false;
        if (!comparator.equals(that.comparator)) return false;
        if (!Iterables.elementsEqual(dataFormats, that.dataFormats)) return false;
        if (!extra.equals(that.extra)) return false;
        if (!Iterables.elementsEqual(extraMapKeys, that.extraMapKeys)) return false;
        if (!operatingSystem.equals(that.operatingSystem)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes in every field that equals compares except accountId; leaving a field out still
        // keeps equal headers hashing alike.
        int result = version;
        result = 31 * result + indexId.hashCode();
        result = 31 * result + comparator.hashCode();
        result = 31 * result + (pathCaseSensitive ? 1 : 0);
        result = 31 * result + Objects.hashCode(indexPath);
        // Folds the 64-bit value into an int using both halves.
        result = 31 * result + (int) (backupDateInSeconds ^ (backupDateInSeconds >>> 32));
        result = 31 * result + operatingSystem.hashCode();
        result = 31 * result + backupSet.hashCode();
        // An ImmutableList hash depends on element order, as elementsEqual does, so list hashing
        // stays consistent with equals.
        result = 31 * result + Objects.hashCode(backupSets);
        result = 31 * result + Objects.hashCode(dataFormats);
        result = 31 * result + Objects.hashCode(extraMapKeys);
        result = 31 * result + extra.hashCode();
        return result;
    }

    @Override
    public String toString() {
        // Prints each field on its own line, with comparator and operatingSystem in single quotes
        // and lists and the extra map printed through their own toString.
        return "IndexHeader{" + '\n'
            + "version=" + version + '\n'
            + ", indexId=" + indexId + '\n'
            + ", accountId=" + accountId + '\n'
            + ", comparator=\'" + comparator + '\'' + '\n'
            + ", pathCaseSensitive=" + pathCaseSensitive + '\n'
            + ", indexPath=" + indexPath + '\n'
            + ", backupDateInSeconds=" + backupDateInSeconds + '\n'
            + ", operatingSystem=\'" + operatingSystem + '\'' + '\n'
            + ", backupSet=" + backupSet + '\n'
            + ", backupSets=" + backupSets + '\n'
            + ", dataFormats=" + dataFormats + '\n'
            + ", extraMapKeys=" + extraMapKeys + '\n'
            + ", extra=" + extra + '\n'
            + '}';
    }
}
