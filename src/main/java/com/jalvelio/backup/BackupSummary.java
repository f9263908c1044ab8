/*
 * Rolls the per-mount backup results into whole-run figures: selected items, nodes and bytes,
 * transferred bytes, warnings, errors and several per-stage totals. All figures are computed once
 * in the constructor from the list it receives, skipping mounts marked as removed; afterwards only
 * the message can change.
 */
package com.jalvelio.backup;

import com.jalvelio.backup.statistics.BackupExecutionResult;
import com.jalvelio.backup.statistics.BackupResult;
import com.google.common.base.Preconditions;
import com.google.common.collect.Ordering;

import java.util.Comparator;
import java.util.List;

public class BackupSummary {

	/**
	 * Name of the result metric that counts the items embedded in the index.
	 */
	public static final String EMBEDDED_ITEM_COUNT_METRIC = "embedded item count";

	/**
	 * Stored as passed, without a copy, and returned as is by getMountResults, including removed
	 * mounts that the totals leave out.
	 */
	private final List<BackupResult> mountResults;
	private final long selectedSize;
	private final long transferredSize;
	private final int selectedItemCount;
	private final int selectedNodeCount;
	private final int warningCount;
	private final int selectionErrorCount;
	private final int executionErrorCount;
	/**
	 * The fields from here on are not final and are accumulated directly in the constructor loop,
	 * unlike the figures above, which are summed in locals first.
	 */
	private long processedSize;
	private long unchangedProcessedSize;
	private long totalPrimaryMissingSize;
	private int processedCount;
	private int unchangedProcessedCount;
	private int metaItemCount;
	private int totalPrimaryMissingCount;
	private long embeddedItemCount;
	private String message;

	public BackupSummary(List<BackupResult> results) {
		Comparator<BackupResult> comparator = Comparator.comparing(BackupResult::getMountPoint);
		// Throws IllegalArgumentException unless each result's mount point is no greater than the
		// next one's; equal neighbours and an empty list pass, and an empty list leaves every
		// figure at zero.
		Preconditions.checkArgument(Ordering.from(comparator).isOrdered(results), "results must be ordered w.r.t. mount point path");

		this.mountResults = results;
		long selectedSize = 0L;
		long transferredSize = 0L;
		int selectedItemCount = 0;
		int selectedNodeCount = 0;
		int selectionErrorCount = 0;
		int warningCount = 0;
		int executionErrorCount = 0;

		for (BackupResult result : mountResults) {
			// Removed mounts add nothing to any count or size, not even their errors.
			if (result.isMountRemoved()) {
				continue;
			}

			BackupSelectionResult selection = result.getSelection();
			selectionErrorCount += selection.getTotalErrorCount();

			// Links count as items here, and removed items are not selected. Example: 3 added
			// items, 2 added links and 5 unchanged items give 10.
			selectedItemCount += selection.getAddedItemCount();
			selectedItemCount += selection.getAddedLinkCount();
			selectedItemCount += selection.getChangedItemCount();
			selectedItemCount += selection.getMetaChangedItemCount();
			selectedItemCount += selection.getMetaChangedLinkCount();
			selectedItemCount += selection.getMissingItemCount();
			selectedItemCount += selection.getUnchangedItemCount();
			selectedItemCount += selection.getUnchangedLinkCount();

			// Nodes have no changed or missing counters, so only added, meta-changed and unchanged
			// nodes count.
			selectedNodeCount += selection.getAddedNodeCount();
			selectedNodeCount += selection.getMetaChangedNodeCount();
			selectedNodeCount += selection.getUnchangedNodeCount();

			selectedSize += selection.getTotalAddedSize();
			selectedSize += selection.getTotalChangedSize();
			selectedSize += selection.getTotalMetaChangedSize();
			selectedSize += selection.getTotalMissingSize();
			selectedSize += selection.getTotalUnchangedSize();

			BackupExecutionResult execution = result.getExecution();
			warningCount += execution.getWarningCount();
			executionErrorCount += execution.getTotalErrorCount();

			// Transferred bytes are the mount's index size plus the execution payload.
			transferredSize += result.getIndexSize();
			transferredSize += execution.getPayloadSize();

			// Staged figures: what the stage processed, what of it was unchanged or only meta
			// data, and what was missing from the store and had to be sent.
			processedSize += execution.getTotalItemProcessSize();
			processedCount += execution.getItemProcessCount();
			unchangedProcessedSize += selection.getTotalUnchangedSize();
			unchangedProcessedCount += selection.getUnchangedItemCount();
			metaItemCount += selection.getMetaChangedItemCount();
			totalPrimaryMissingSize += execution.getTotalAddedSentSize() + execution.getTotalChangedSentSize();
			totalPrimaryMissingCount += selection.getMissingItemCount();
			// A mount whose metrics lack this entry adds 0.
			embeddedItemCount += result.getMetrics().getOrDefault(EMBEDDED_ITEM_COUNT_METRIC, 0L);
		}

		this.selectedSize = selectedSize;
		this.selectedItemCount = selectedItemCount;
		this.selectedNodeCount = selectedNodeCount;
		this.transferredSize = transferredSize;
		this.warningCount = warningCount;
		this.selectionErrorCount = selectionErrorCount;
		this.executionErrorCount = executionErrorCount;
	}

	public List<BackupResult> getMountResults() {
		return mountResults;
	}

	public boolean anySelectionErrors() {
		return selectionErrorCount > 0;
	}

	public long getSelectedSize() {
		return selectedSize;
	}

	public long getTransferredSize() {
		return transferredSize;
	}

	public int getSelectedItemCount() {
		return selectedItemCount;
	}

	public int getSelectedNodeCount() {
		return selectedNodeCount;
	}

	public int getWarningCount() {
		return warningCount;
	}

	/**
	 * Selection errors come from BackupSelectionResult.getTotalErrorCount and execution errors
	 * from the execution result; anySelectionErrors looks at the first part only.
	 */
	public int getErrorCount() {
		return selectionErrorCount + executionErrorCount;
	}

	public long getProcessedSize() {
		return processedSize;
	}

	public long getUnchangedProcessedSize() {
		return unchangedProcessedSize;
	}

	public long getTotalPrimaryMissingSize() {
		return totalPrimaryMissingSize;
	}

	public int getProcessedCount() {
		return processedCount;
	}

	public int getUnchangedProcessedCount() {
		return unchangedProcessedCount;
	}

	public int getMetaItemCount() {
		return metaItemCount;
	}

	public int getTotalPrimaryMissingCount() {
		return totalPrimaryMissingCount;
	}

	public long getEmbeddedItemCount() {
		return embeddedItemCount;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
