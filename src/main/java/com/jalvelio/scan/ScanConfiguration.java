package com.jalvelio.scan;

import com.jalvelio.common.CalculationExecutionException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.scan.ScanSelectionModel;

/**
 * Configuration of a scan activity.
 */
public interface ScanConfiguration {

  /**
   * Gets the scan selection model.
   *
   * @param vss the vss client
   * @param volumes the volumes to use as a default if the selection model does not have a selected
   *     volumes list
   * @param issueDisplayer An object to display issues which may be blocking, merely informational
   *     or events recording the actions automatically taken by the program.
   * @param cancellationToken The object used to cancel the activity
   * @return the scan selection model
   */
  ScanSelectionModel getScanSelectionModel(
      VssClient vss,
      Iterable<Volume> volumes,
      IssueHandler issueDisplayer,
      CancellationToken cancellationToken)
      throws CalculationExecutionException, InterruptedException;
}
