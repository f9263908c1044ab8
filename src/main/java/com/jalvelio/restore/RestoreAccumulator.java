package com.jalvelio.restore;

import com.jalvelio.StatisticsAccumulator;
import com.jalvelio.common.TreePath;

/**
 * This class accumulates the selection and execution statistics of a restore
 * and can be converted to a {@link RestoreProgress} or a {@link RestoreResult}.
 */
public class RestoreAccumulator implements StatisticsAccumulator<RestoreProgress, RestoreResult> {

    /**
     * Collects selection and execution statistics for one mount point.
     */
    private final TreePath mountPoint;

    private final RestoreSelectionAccumulator selection;
    private final RestoreExecutionAccumulator execution;

    /**
     * Stays null until setLastPath is called, and is handed to progress as it is.
     */
    private TreePath lastPath;

    /**
     * The selection accumulator always starts empty. Execution statistics report to the given
     * tracker.
     */
    public RestoreAccumulator(TreePath mountPoint, RestoreExecutionTracker executionTracker) {
        this.mountPoint = mountPoint;
        this.selection = new RestoreSelectionAccumulator();
        this.execution = new RestoreExecutionAccumulator(executionTracker);
    }

    public TreePath getLastPath() {
        return lastPath;
    }

    public void setLastPath(TreePath lastPath) {
        this.lastPath = lastPath;
    }

    public RestoreSelectionAccumulator getSelection() {
        return selection;
    }

    public RestoreExecutionAccumulator getExecution() {
        return execution;
    }

    @Override
    public RestoreResult toResult() {
        // Node, item, link and size figures come from execution, warnings and errors add the
        // selection and execution counts together, and the selection's size and item count come last.
        return new RestoreResult(
            mountPoint,
            execution.getNodeCount(),
            execution.getItemCount(),
            execution.getLinkCount(),
            execution.getTotalSize(),
            execution.getTotalProcessedSize(),
            execution.getSkippedNodeCount(),
            execution.getSkippedItemCount(),
            execution.getSkippedLinkCount(),
            execution.getSkippedTotalSize(),
            selection.getWarningCount() + execution.getWarningCount(),
            selection.getErrorCount() + execution.getErrorCount(),
            selection.getTotalSize(),
            selection.getItemCount());
    }

    @Override
    public RestoreProgress toProgress() {
        return new RestoreProgress(mountPoint, lastPath, selection.toProgress(), execution.toProgress());
    }
}
