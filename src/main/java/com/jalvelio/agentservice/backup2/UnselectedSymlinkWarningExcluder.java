/*
 * Decides whether the unselected-link warning is suppressed for a given link path.
 */
package com.jalvelio.agentservice.backup2;

import com.jalvelio.common.TreePath;

interface UnselectedSymlinkWarningExcluder {
  boolean symlinkWarningIsExcluded(final TreePath symlinkPath);
}
