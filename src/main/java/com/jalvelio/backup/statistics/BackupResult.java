/*
 * Result of a backup for one mount: the selection and execution results together with the mount's
 * identity, the index size and named metrics. add merges two results into an aggregate, summing
 * the sizes and the metrics and keeping a mount field only where both sides agree, so results of
 * several mounts can be folded into one.
 */
package com.jalvelio.backup.statistics;

import com.jalvelio.backup.BackupSelectionResult;
import com.jalvelio.common.TreePath;
import com.jalvelio.layout.MountType;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

public class BackupResult {

    /**
     * mountRemoved is true so that the && in add leaves the other side's flag unchanged when EMPTY
     * is used as the starting value.
     */
    public static final BackupResult EMPTY = new BackupResult(true, Optional.empty(), null, null, 0, BackupSelectionResult.EMPTY, BackupExecutionResult.EMPTY);
    private final boolean mountRemoved;
    private final Optional<MountType> mountType;
    private final TreePath mountPoint;
    private final UUID mountId;
    private final long indexSize;
    private final BackupSelectionResult selection;
    private final BackupExecutionResult execution;
    private final Map<String, Long> metrics;

    public BackupResult(boolean mountRemoved, Optional<MountType> mountType, TreePath mountPoint, UUID mountId, long indexSize, BackupSelectionResult selection, BackupExecutionResult execution) {
        this(mountRemoved, mountType, mountPoint, mountId, indexSize, selection, execution, ImmutableMap.of());
    }

    public BackupResult(boolean mountRemoved, Optional<MountType> mountType, TreePath mountPoint, UUID mountId, long indexSize, BackupSelectionResult selection, BackupExecutionResult execution, Map<String, Long> metrics) {
        // ImmutableMap.copyOf takes a snapshot, so later changes to the caller's map do not show
        // here; it rejects null keys and values.
        this.metrics = ImmutableMap.copyOf(metrics);
        this.mountRemoved = mountRemoved;
        this.mountType = mountType;
        this.mountPoint = mountPoint;
        this.mountId = mountId;
        this.indexSize = indexSize;
        this.selection = selection;
        this.execution = execution;
    }

    public boolean isMountRemoved() {
        return mountRemoved;
    }

    public Optional<MountType> getMountType() {
        return mountType;
    }

    public TreePath getMountPoint() {
        return mountPoint;
    }

    public UUID getMountId() {
        return mountId;
    }

    public long getIndexSize() {
        return indexSize;
    }

    public BackupSelectionResult getSelection() {
        return selection;
    }

    public BackupExecutionResult getExecution() {
        return execution;
    }

    /**
     * Named timing and count metrics of the mount, for example "total duration (ms)".
     */
    public Map<String, Long> getMetrics() {
        return metrics;
    }

    /**
     * Sum of all six selection size categories; for example, added 10, changed 5, meta-changed 2,
     * unchanged 100, missing 0 and error 3 give 120.
     */
    public long getSelectedSize() {
        return selection.getTotalAddedSize() + selection.getTotalChangedSize() + selection.getTotalMetaChangedSize() + selection.getTotalUnchangedSize() + selection.getTotalMissingSize() + selection.getTotalErrorSize();
    }

    /**
     * Counts the same six categories as getSelectedSize, in files rather than bytes.
     */
    public int getSelectedFiles() {
        return selection.getAddedItemCount() + selection.getChangedItemCount() + selection.getMetaChangedItemCount() + selection.getUnchangedItemCount() + selection.getMissingItemCount() + selection.getItemErrorCount();
    }

    /**
     * Mount fields survive only when both sides are equal; merging /a with /b yields a null mount
     * point, and mountRemoved stays true only if both sides were removed.
     */
    public BackupResult add(BackupResult other) {
        return new BackupResult(
            mountRemoved && other.mountRemoved,
            Objects.equals(mountType, other.mountType) ? mountType : Optional.empty(),
            Objects.equals(mountPoint, other.mountPoint) ? mountPoint : null,
            Objects.equals(mountId, other.mountId) ? mountId : null,
            indexSize + other.getIndexSize(),
            selection.add(other.selection),
            execution.add(other.execution),
            sumMetrics(other)
        );
    }

    /**
     * Starts from a mutable copy of this side and merges the other side, adding values for names
     * that occur on both sides; {"x":3} plus {"x":4,"y":1} gives {"x":7,"y":1}. The constructor
     * makes the map immutable again.
     */
    private Map<String, Long> sumMetrics(BackupResult other) {
        Map<String, Long> sum = new HashMap<>(metrics);
        other.metrics.forEach((name, value) -> sum.merge(name, value, Long::sum));
        return sum;
    }
}
