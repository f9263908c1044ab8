/*
 * Gathers the statistics of one mount's backup. Selection figures and processed figures are held
 * in two replaceable accumulators, and mount details are filled in through setters as the backup
 * learns them. toProgress and toResult read whatever is current at the call, so they can be called
 * at any time. A reset swaps in fresh accumulators but carries over the payload and item progress.
 */
package com.jalvelio.backup;

import com.jalvelio.StatisticsAccumulator;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.backup.statistics.ItemProgressAccumulator;
import com.jalvelio.backup.statistics.PayloadProgressAccumulator;
import com.jalvelio.backup.statistics.ProcessedStatisticsAccumulator;
import com.jalvelio.backup.statistics.SelectionStatisticsAccumulator;
import com.jalvelio.common.TreePath;
import com.jalvelio.dto.tasks.ActivityInfo;
import com.jalvelio.layout.MountType;
import com.jalvelio.scan.ScanError;
import com.jalvelio.scan.ScanItem;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

public class BackupAccumulator implements StatisticsAccumulator<BackupProgress, BackupResult> {
  private final TreePath mountPoint;
  /**
   * The mount fields below start unset, so mountType and mountId are null and indexSize is 0 until
   * their setters run. toResult reports them as they are.
   */
  private boolean mountRemoved;
  private MountType mountType;
  private UUID mountId;
  private long indexSize;
  private final Consumer<ScanError> scanErrorConsumer;
  private final Consumer<ProcessError> processErrorConsumer;
  /**
   * These are volatile because a reset replaces the objects. A thread calling toProgress then sees
   * the new references, not stale ones.
   */
  private volatile SelectionStatisticsAccumulator selection;
  private volatile ProcessedStatisticsAccumulator processed;
  private final Consumer<ScanItem> itemConsumer;
  private ActivityInfo activityInfo;

  public BackupAccumulator(TreePath mountPoint,
                           Consumer<ScanError> scanErrorConsumer,
                           Consumer<ProcessError> processErrorConsumer,
                           Consumer<ScanItem> itemConsumer) {
    this.mountPoint = mountPoint;
    this.scanErrorConsumer = scanErrorConsumer;
    this.processErrorConsumer = processErrorConsumer;
    // Scan errors go to the selection accumulator and process errors to the processed one. The
    // same consumers are reused on every reset.
    this.selection = new SelectionStatisticsAccumulator(scanErrorConsumer);
    this.processed = new ProcessedStatisticsAccumulator(new PayloadProgressAccumulator(),
            new ItemProgressAccumulator(), processErrorConsumer);
    this.itemConsumer = itemConsumer;
  }

  public Consumer<ScanItem> getItemConsumer() {
    return itemConsumer;
  }

  public void setMountRemoved(boolean mountRemoved) {
    this.mountRemoved = mountRemoved;
  }

  public void setMountType(MountType mountType) {
    this.mountType = mountType;
  }

  public UUID getMountId() {
    return mountId;
  }

  public void setMountId(UUID mountId) {
    this.mountId = mountId;
  }

  public void setIndexSize(long indexSize) {
    this.indexSize = indexSize;
  }

  public SelectionStatisticsAccumulator getSelection() {
    return selection;
  }

  public ProcessedStatisticsAccumulator getProcessed() {
    return processed;
  }

  /**
   * Starts the selection and processed figures afresh, for a calculation that goes over the mount
   * again. The payload and item progress are kept.
   */
  public void resetStatisticsAccumulators() {
    selection = new SelectionStatisticsAccumulator(scanErrorConsumer);
    // The new processed accumulator is built from the old one's payload and item progress objects,
    // so those counts continue across the reset.
    processed = new ProcessedStatisticsAccumulator(processed.getPayloadProgress(),
            processed.getItemProgress(), processErrorConsumer);
  }

  public ActivityInfo getActivityInfo() {
    return activityInfo;
  }

  public void setActivityInfo(ActivityInfo activityInfo) {
    this.activityInfo = activityInfo;
  }

  /**
   * Named metrics carried into the result; none here, subclasses gather them.
   */
  public Map<String, Long> getMetrics() {
    return ImmutableMap.of();
  }

  @Override
  public BackupProgress toProgress() {
    return new BackupProgress(mountPoint, selection.toProgress(), processed.toProgress(), activityInfo);
  }

  @Override
  public BackupResult toResult() {
    // A mount type that was never set becomes an empty Optional, while mountId stays null.
    return new BackupResult(
        mountRemoved, Optional.ofNullable(mountType), mountPoint, mountId, indexSize,
        selection.toResult(), processed.toResult(), getMetrics());
  }
}
