/*
 * Collects the statistics of one mount point's restore, split into what was selected for restore
 * and what the execution actually did, together with a shared range list. Selection and execution
 * report into their own accumulators, and this class merges them into progress snapshots and a
 * final result.
 */
package com.jalvelio.restore;

import com.jalvelio.StatisticsAccumulator;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;

public class RestoreAccumulator
	implements StatisticsAccumulator<RestoreProgress, RestoreResult> {
	private final TreePath mountPoint;
	private final RestoreSelectionAccumulator selection;
	private final RestoreExecutionAccumulator execution;
	private final RangeList rangeList;
	/**
	 * Stays null until setLastPath is first called, so progress taken before that carries no last
	 * path.
	 */
	private TreePath lastPath;

	public RestoreAccumulator(
		TreePath mountPoint,
		RestoreExecutionTracker executionTracker,
		StringResource strRes) {
		this.mountPoint = mountPoint;
		this.selection = new RestoreSelectionAccumulator();
		this.execution =
			new RestoreExecutionAccumulator(strRes, executionTracker);
		this.rangeList = new RangeList();
	}

	/**
	 * The execution accumulator receives the same path, so both views stay in step.
	 */
	public void setLastPath(TreePath lastPath) {
		this.lastPath = lastPath;
		this.execution.setLastPath(lastPath);
	}

	public RestoreSelectionAccumulator getSelection() {
		return selection;
	}

	public RestoreExecutionAccumulator getExecution() {
		return execution;
	}

	public RangeList getRangeList() {
		return rangeList;
	}

	@Override
	public RestoreResult toResult() {
		// Erasures are logged before the counts are read, each time a result is built.
		execution.logErasures();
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
		return new RestoreProgress(
			mountPoint,
			lastPath,
			selection.toProgress(),
			execution.toProgress());
	}
}
