/*
 * Read-only view of two groups of exclusion settings: profiled patterns with an optional cutoff
 * instant, and user file and folder patterns and cutoff, each with an enabled flag, plus
 * startUserExclusionPatch for user changes.
 */
package com.jalvelio.web.exclusions;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

public interface ExclusionsModel {

  // profiled:
  List<String> getProfiledExclusions();

  Optional<Instant> getProfiledFileExclusionBeforeDate();

  // user:
  UserExclusionsPatch startUserExclusionPatch();

  boolean isUserFileExclusionsEnabled();

  List<String> getUserFileExclusions();

  boolean isUserFolderExclusionsEnabled();

  List<String> getUserFolderExclusions();

  boolean isUserFileExclusionsBeforeDateEnabled();

  Optional<Instant> getUserFileExclusionsBeforeDate();


}
