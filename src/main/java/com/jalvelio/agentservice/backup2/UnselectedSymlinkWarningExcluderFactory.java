/*
 * Supplies UnselectedSymlinkWarningExcluder instances to the evaluator factory on demand.
 */
package com.jalvelio.agentservice.backup2;

public interface UnselectedSymlinkWarningExcluderFactory {
  UnselectedSymlinkWarningExcluder create();
}
