/*
 * Writes and reads a backup's metadata.json, a Jackson-serialised LocalCopyMetadata record,
 * through FileService. createBackupMetadata builds a new record stamped with the current storage
 * version, and writeStaleState builds from an existing record with the stale flag set. Both funnel
 * into writeBackupMetadata, which skips the write once the abortion token is aborted and turns
 * write failures into an abort rather than an exception. Reads return empty when the file is
 * missing but rethrow read or parse errors, and can find the file in a backup directory or beside
 * a layout path.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.common.AbortionToken;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.backup.BackupMode;
import com.jalvelio.dto.backup.LocalCopyMetadata;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalCopyMetadataService {

  private static final Logger LOGGER = LoggerFactory.getLogger(LocalCopyMetadataService.class);
  /**
   * Set only by createBackupMetadata; writeStaleState does not set a version, leaving it to the
   * builder made from the given record.
   */
  private static final int CURRENT_STORAGE_VERSION = 2;


  private FileService fileService;
  private ObjectMapper objectMapper;

  public LocalCopyMetadataService(final FileService fileService, final ObjectMapper objectMapper) {
    super();
    this.fileService = fileService;
    this.objectMapper = objectMapper;
  }

  public void createBackupMetadata(final Path backupPath, final BackupMode backupMode,
    final Optional<BackupDate> baseBackupDate, long globalThreshold, final AbortionToken abortionToken) {

    final LocalCopyMetadata.Builder builder = new LocalCopyMetadata.Builder();

    builder.backupMode(backupMode);
    builder.version(CURRENT_STORAGE_VERSION);
    
    // A base backup date is recorded only when one is given; otherwise the builder is left without
    // one.
    baseBackupDate.ifPresent(backupDate -> {
      builder.baseBackupDate(backupDate.asString());
    });

    builder.globalThreshold(globalThreshold);
    
    writeMetaData(builder.build(), backupPath, abortionToken);
  }

  public void writeStaleState(final LocalCopyMetadata localCopyMetadata, final Path backupPath,
    final AbortionToken abortionToken) {

    // Builds from the given record and changes only the stale flag.
    final LocalCopyMetadata.Builder builder = new LocalCopyMetadata.Builder(localCopyMetadata);

    builder.stale(true);

    writeMetaData(builder.build(), backupPath, abortionToken);
  }

  private void writeMetaData(final LocalCopyMetadata localCopyMetadata, final Path backupPath,
    final AbortionToken abortionToken) {
    final Path metadataPath = backupPath.resolve("metadata.json");
    writeBackupMetadata(metadataPath, localCopyMetadata, abortionToken);
  }

  public Optional<LocalCopyMetadata> getBackupMetadata(final Path path) throws IOException {
    // Looks directly inside the given directory, the same place writeMetaData puts the file.
    return readBackupMetadata(path.resolve("metadata.json"));
  }

  public Optional<LocalCopyMetadata> readBackupMetadata(final LayoutInfo layoutInfo) throws IOException {
    return readBackupMetadata(getMetadataPath(layoutInfo));
  }

  private Optional<LocalCopyMetadata> readBackupMetadata(final Path metadataPath) throws IOException {
    // A missing file is a normal case and yields empty, while an existing but unreadable or
    // malformed file throws, so callers can tell absent metadata from broken metadata.
    if(!fileService.isRegularFile(metadataPath)) {
      LOGGER.debug("Failed to find backup metadata");
      return Optional.empty();
    }

    try(final InputStream inputStream = fileService.newInputStream(metadataPath, StandardOpenOption.READ)) {
      return Optional.of(objectMapper.readValue(inputStream, LocalCopyMetadata.class));
    } catch (final IOException ex) {
      LOGGER.debug("Failed to read backup metadata", ex);
      throw ex;
    }
  }

  private void writeBackupMetadata(final Path metadataPath, final LocalCopyMetadata localCopyMetadata,
    final AbortionToken abortionToken) {
    // An already aborted operation writes nothing, leaving any earlier metadata.json as it was.
    if(abortionToken.isAborted()) {
      return;
    }

    // TRUNCATE_EXISTING makes a shorter record replace a longer one without leaving trailing bytes
    // of the old JSON.
    try(final OutputStream outputStream = fileService.newOutputStream(metadataPath, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
      objectMapper.writeValue(outputStream, localCopyMetadata);
    } catch (final IOException ex) {
      LOGGER.debug("Failed to save backup metadata", ex);
      // Nothing is thrown, so the caller learns of a failed save only through the abortion token.
      abortionToken.abort(ex);
    }
  }

  private Path getMetadataPath(final LayoutInfo layoutInfo) {
    // resolveSibling puts the file next to the layout path, so a layout path of /b/id/layout gives
    // /b/id/metadata.json.
    return layoutInfo.getLayoutPath().resolveSibling("metadata.json");
  }
}
