/*
 * Describes a patch of user exclusion settings whose setters each return a UserExclusionsPatch, so
 * calls can be chained before apply().
 */
package com.jalvelio.web.exclusions;

import java.io.IOException;
import java.time.Instant;
import java.util.List;

public interface UserExclusionsPatch {
  UserExclusionsPatch setFileExclusionEnabled(boolean fileExclusionEnabled);
  UserExclusionsPatch setFileExclusions(List<String> fileExclusions);
  UserExclusionsPatch setFolderExclusionsEnabled(boolean folderExclusionsEnabled);
  UserExclusionsPatch setFolderExclusions(List<String> folderExclusions);
  UserExclusionsPatch setExcludeFilesBeforeDate(Instant excludeFilesBefore);

  /**
   * apply() declares IOException, so every caller must handle an I/O failure when committing the
   * patch.
   */
  void apply() throws IOException;
}
