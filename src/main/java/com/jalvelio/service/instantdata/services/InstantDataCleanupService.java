/*
 * Deletes stale files from the instantdata folder under the shared program-data directory whenever
 * cleanup is invoked. It resolves the same folder that InstantDataDownloadService writes the agent
 * into, returns quietly if that folder is absent, and otherwise removes every entry last modified
 * more than an hour ago. Errors are logged and swallowed rather than propagated.
 */
package com.jalvelio.service.instantdata.services;

import com.jalvelio.cleanup.services.CleanupService;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.tasks.BackupInfo;
import com.jalvelio.service.instantdata.InstantDataService;
import com.jalvelio.shared.startup.SharedProgramDataDirectoryLocation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The service for deleting old files from the InstantData folder.
 */
@Service
public class InstantDataCleanupService implements CleanupService {

  private static final Logger LOGGER = LoggerFactory.getLogger(InstantDataCleanupService.class);

  private final SharedProgramDataDirectoryLocation sharedProgramDataDirectoryLocation;
  private final FileService fileService;
  private final StringResource strRes;

  @Autowired
  public InstantDataCleanupService(
      SharedProgramDataDirectoryLocation sharedProgramDataDirectoryLocation,
      FileService fileService,
      StringResource strRes) {

    this.sharedProgramDataDirectoryLocation = sharedProgramDataDirectoryLocation;
    this.fileService = fileService;
    this.strRes = strRes;
  }

  @Override
  public void cleanup(List<BackupInfo> backupInfos) {

    Path dir = sharedProgramDataDirectoryLocation.getSharedProgramDataDir().toPath()
        .resolve(InstantDataService.DATA_FOLDER_NAME);

    // Returning early avoids logging a cleanup message and keeps Files.list from throwing on a
    // folder that does not exist.
    if (!fileService.exists(dir)) {
      return;
    }

    LOGGER.info(strRes.format("instantdata.cleanup"));

    //Delete all files in the folder that were last modified more than 60 minutes ago
    try (Stream<Path> list = Files.list(dir)) {
      // Capturing now once means every entry is compared against the same instant. oneHour is
      // 3,600,000 ms, so a file modified 90 minutes ago gives 5,400,000 and is deleted.
      // File.lastModified returns 0 when the time cannot be read, so such an entry always counts
      // as old.
      long now = System.currentTimeMillis();
      long oneHour = 60 * 60 * 1000;
      list.filter(path -> now - path.toFile().lastModified() > oneHour)
          .forEach(this::deleteFile);

    } catch (IOException ex) {
      // A failure to list the folder is logged and swallowed, so cleanup still returns normally to
      // its caller.
      LOGGER.error(strRes.getString("instantdata.cleanup.error.directory"), ex);
    }
  }

  /**
   * Catching per file keeps one undeletable entry from aborting the stream and skipping the
   * remaining files.
   */
  private void deleteFile(Path path) {
    try {
      fileService.delete(path);
    } catch (IOException ex) {
      LOGGER.error(
          strRes.format(
              "instantdata.cleanup.error.file", path),
          ex);
    }
  }
}
