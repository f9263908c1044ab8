/*
 * Maps one backup index, identified by its UUID, onto a set of sibling files in a backup
 * directory, each named as the UUID string followed by a fixed suffix such as .index,
 * .index.chunks or .cache. Every path comes from resolveItemPath, so changing that one method
 * moves all files together. Presence checks and channel openers go through FileService, except
 * exists and getIndexSize, which use java.io.File directly. The main index and cache are opened
 * read-only, while the auxiliary files are opened read-write with CREATE.
 */
package com.jalvelio.backup;

import com.jalvelio.common.file.FileService;
import com.jalvelio.disk.BackupMountIndexInput;
import com.jalvelio.disk.BackupMountMetaInput;
import com.jalvelio.disk.NetworkConnectionManager;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

/**
 * {@link BackupMountMetaInput} used to read the metadata
 * of a local backup.
 */
public class LocalBackupMountInput implements BackupMountMetaInput, BackupMountIndexInput {
  /**
   * Directory holding all of this index's files; the item names are resolved directly under it,
   * not in a subdirectory.
   */
  private final Path backupPath;
  private final UUID indexId;
  private final FileService fileService;

  /**
   * All three arguments are required: a null fails at once with a NullPointerException naming the
   * argument, so later path resolution never meets a null.
   */
  public LocalBackupMountInput(Path backupPath, UUID indexId, FileService fileService) {
    Preconditions.checkNotNull(backupPath, "backupPath");
    Preconditions.checkNotNull(indexId, "indexId");
    Preconditions.checkNotNull(fileService, "fileService");

    this.backupPath = backupPath;
    this.indexId = indexId;
    this.fileService = fileService;
  }

  public boolean exists() {
    // True only when the main .index file is a regular file; the auxiliary files are not
    // consulted.
    return resolveItemPath(".index").toFile().isFile();
  }

  public UUID getIndexId() {
    return indexId;
  }

  /**
   * Connects the share of the backup directory, where it lies on one.
   */
  public void connectPath(NetworkConnectionManager networkConnectionManager) {
    networkConnectionManager.connect(backupPath);
  }

  private Path resolveItemPath(String suffix) {
    // The suffix is appended to the UUID string, so for backupPath /backups and suffix .pi the
    // result is /backups/<uuid>.pi.
    return backupPath.resolve(indexId.toString() + suffix);
  }

  @Override
  public SeekableByteChannel openIndexChannel() throws IOException {
    // Opened with READ alone and without CREATE, unlike the auxiliary files below.
    return fileService.newByteChannel(resolveItemPath(".index"),
      StandardOpenOption.READ);
  }

  @Override
  public SeekableByteChannel openIndexChunksChannel() throws IOException {
    // READ, WRITE and CREATE let the first call create the file and later calls reuse it; without
    // TRUNCATE_EXISTING, existing content is kept.
    return fileService.newByteChannel(resolveItemPath(".index.chunks"),
      StandardOpenOption.READ,
      StandardOpenOption.WRITE,
      StandardOpenOption.CREATE);
  }

  public SeekableByteChannel openIndexRandomAccessInfoChannel() throws IOException {
    return fileService.newByteChannel(resolveItemPath(".index.extra"),
      StandardOpenOption.READ,
      StandardOpenOption.WRITE,
      StandardOpenOption.CREATE);
  }

  public SeekableByteChannel openIndexRandomAccessIndexChannel() throws IOException {
    return fileService.newByteChannel(resolveItemPath(".index.nodes"),
      StandardOpenOption.READ,
      StandardOpenOption.WRITE,
      StandardOpenOption.CREATE);
  }

  public SeekableByteChannel openPayloadIndexChannel() throws IOException {
    return fileService.newByteChannel(resolveItemPath(".pi"),
      StandardOpenOption.READ,
      StandardOpenOption.WRITE,
      StandardOpenOption.CREATE);
  }
  
  public SeekableByteChannel openPayloadMissingChannel() throws IOException {
    return fileService.newByteChannel(resolveItemPath(".missing"),
      StandardOpenOption.READ,
      StandardOpenOption.WRITE,
      StandardOpenOption.CREATE);
  }
  
  Path getCachePath() {
    return resolveItemPath(".cache");
  }
  
  Path getTemporaryCachePath() {
    return resolveItemPath(".cache~");
  }
  
  public long getIndexSize() {
    // File.length returns 0 when the .index file is absent, so a zero size does not by itself mean
    // an empty index.
    return resolveItemPath(".index").toFile().length();
  }

  public boolean isIndexChunksPresent() {
    // The openers above create missing files, so check presence with these methods before opening
    // when absence matters.
    return fileService.isRegularFile(resolveItemPath(".index.chunks"));
  }

  public boolean isIndexRandomAccessIndexPresent() {
    return fileService.isRegularFile(resolveItemPath(".index.nodes"));
  }

  public boolean isIndexRandomAccessInfoPresent() {
    return fileService.isRegularFile(resolveItemPath(".index.extra"));
  }

  @Override
  public SeekableByteChannel openCacheChannel() throws IOException {
    // Opens the .cache path from getCachePath with READ only, without WRITE or CREATE.
    return fileService.newByteChannel(getCachePath(), StandardOpenOption.READ);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof LocalBackupMountInput)) return false;
    // The exact class check makes a subclass instance unequal even with the same indexId, which
    // the instanceof test alone would allow.
    if (getClass() != o.getClass()) return false;

    LocalBackupMountInput that = (LocalBackupMountInput) o;

    // Equality rests on indexId alone; backupPath and fileService are ignored, so two inputs for
    // the same UUID in different directories compare equal, matching hashCode.
    if (!indexId.equals(that.indexId)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return indexId.hashCode();
  }
}
