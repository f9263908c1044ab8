/*
 * Reports, per mount point, which items a base backup lacks by reading a "<mountId>.missing" file
 * from the backup directory. When that file exists, its contents are parsed into a RangeList and
 * returned in a BaseBackupMountPointInfo with a false flag. When no mount id is given or no such
 * regular file exists, NONE is returned. An IOException while reading is logged with a localized
 * message and FULL is returned.
 */
package com.jalvelio.backup.localcopy;

import com.jalvelio.backup.BaseBackupInfo;
import com.jalvelio.backup.BaseBackupMountPointInfo;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.Issue;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalCopyBaseBackupInfo implements BaseBackupInfo {

  private static final Logger LOGGER = LoggerFactory.getLogger(LocalCopyBaseBackupInfo.class);

  private final StringResource strRes;
  private final FileService fileService;
  private final Path backupPath;

  public LocalCopyBaseBackupInfo(StringResource strRes, FileService fileService, Path backupPath) {
    this.strRes = strRes;
    this.fileService = fileService;
    this.backupPath = backupPath;
  }

  @Override
  public BaseBackupMountPointInfo getMountInfo(Optional<UUID> mountIdOptional) {

    // Without a mount id there is no file to look up, so the empty NONE info is returned.
    if (!mountIdOptional.isPresent()) {
      return BaseBackupMountPointInfo.NONE;
    }
    UUID mountId = mountIdOptional.get();

    // The file name is the mount id's string form plus ".missing", resolved directly under
    // backupPath.
    Path missingPath = backupPath.resolve(mountId.toString() + ".missing");
    // check for missing file
    if (fileService.isRegularFile(missingPath)) {
      // The reader is closed by try-with-resources once the range list has been parsed, before the
      // info is returned.
      try (Reader reader = fileService.newBufferedReader(missingPath,
          StandardCharsets.UTF_8)) {
        RangeList rangeList = RangeList.fromString(reader);
        return new BaseBackupMountPointInfo(false, rangeList);
      } catch (IOException e) {
        Issue error = Issue.error("localcopy.could.not.read.missing.0", new String[]{mountId.toString()});
        LOGGER.error(error.format(strRes), e);
        // On a read failure the result falls back to FULL rather than NONE, so an unreadable list
        // is not reported as nothing missing.
        return BaseBackupMountPointInfo.FULL;
      }
    } else {
      return BaseBackupMountPointInfo.NONE;
    }
  }
}
