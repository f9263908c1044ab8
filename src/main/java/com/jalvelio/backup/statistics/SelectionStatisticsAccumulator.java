/*
 * Collects counts and byte totals for one backup selection, split into added, removed, unchanged,
 * changed, metadata-changed, missing and error entries. Callers invoke one recording method per
 * entry. Those methods only add to counters, except the ScanError ones, which also forward the
 * error to the consumer. toResult and toProgress copy the current counters into immutable
 * snapshots, and toProgress also carries the last path recorded.
 */
package com.jalvelio.backup.statistics;

import com.jalvelio.backup.BackupSelectionProgress;
import com.jalvelio.backup.BackupSelectionResult;
import com.jalvelio.common.TreePath;
import com.jalvelio.scan.ScanError;
import com.google.common.base.Preconditions;

import java.util.function.Consumer;

public class SelectionStatisticsAccumulator {
	/**
	 * Receives each error passed to addScanError, addNodeError, addLinkError and addItemError, in
	 * call order; metaError forwards nothing.
	 */
	private final Consumer<ScanError> scanErrorConsumer;

	/**
	 * Stays null until setLastPath is called, and toProgress then passes null on; toResult ignores
	 * it.
	 */
	private TreePath lastPath;

	/**
	 * Counts are int and sizes long; each size is a plain sum of the values passed in, so a
	 * negative size lowers its total.
	 */
	private int addedNodeCount;
	private int addedItemCount;
	private int addedLinkCount;
	private long totalAddedSize;

	private int removedNodeCount;
	private int removedItemCount;
	private int removedLinkCount;
	private long totalRemovedSize;

	private int unchangedNodeCount;
	private int unchangedItemCount;
	private int unchangedLinkCount;
	private long totalUnchangedSize;

	private int changedItemCount;
	private int changedLinkCount;
	private long totalChangedSize;

	private int metaChangedNodeCount;
	private int metaChangedItemCount;
	private int metaChangedLinkCount;
	private long totalMetaChangedSize;

	/**
	 * Scan, node, item and link errors are counted apart, and only item errors add to a size
	 * total.
	 */
	private int metaErrorCount;
	private int missingItemCount;
	private long totalMissingSize;
	private int scanErrorCount;
	private int nodeErrorCount;
	private int itemErrorCount;
	private int linkErrorCount;
	private long totalErrorSize;

	public SelectionStatisticsAccumulator(Consumer<ScanError> scanErrorConsumer) {
		Preconditions.checkNotNull(scanErrorConsumer, "scanErrorConsumer");
		this.scanErrorConsumer = scanErrorConsumer;
	}

	public void setLastPath(TreePath lastPath) {
		this.lastPath = lastPath;
	}

	public void addItem(long size) {
		this.addedItemCount++;
		this.totalAddedSize += size;
	}

	public void addNode() {
		this.addedNodeCount++;
	}

	/**
	 * Node links count toward addedNodeCount, the same counter addNode uses; only item links have
	 * their own added link counter.
	 */
	public void addNodeLink() {
		this.addedNodeCount++;
	}

	public void addItemLink() {
		this.addedLinkCount++;
	}

	public void addScanError(ScanError scanError) {
		this.scanErrorCount++;
		scanErrorConsumer.accept(scanError);
	}

	public void addNodeError(ScanError scanError) {
		this.nodeErrorCount++;
		scanErrorConsumer.accept(scanError);
	}

	public void addLinkError(ScanError scanError) {
		this.linkErrorCount++;
		scanErrorConsumer.accept(scanError);
	}

	public void addItemError(ScanError scanError, long size) {
		this.itemErrorCount++;
		this.totalErrorSize += size;
		scanErrorConsumer.accept(scanError);
	}

	public void unchangedItem(long size) {
		this.unchangedItemCount++;
		this.totalUnchangedSize += size;
	}

	public void unchangedNode() {
		this.unchangedNodeCount++;
	}

	/**
	 * As with added entries, unchanged node links are counted together with unchanged nodes.
	 */
	public void unchangedNodeLink() {
		this.unchangedNodeCount++;
	}

	public void unchangedItemLink() {
		this.unchangedLinkCount++;
	}

	public void changedItem(long size) {
		this.changedItemCount++;
		this.totalChangedSize += size;
	}

	public void changedLink() {
		this.changedLinkCount++;
	}

	public void missingItem(long size) {
		this.missingItemCount++;
		this.totalMissingSize += size;
	}

	public void removeItem(long size) {
		this.removedItemCount++;
		this.totalRemovedSize += size;
	}

	public void removeNode() {
		this.removedNodeCount++;
	}

	public void removeLink() {
		this.removedLinkCount++;
	}

	public void metaChangedItem(long size) {
		this.metaChangedItemCount++;
		this.totalMetaChangedSize += size;
	}

	public void metaChangedLink() {
		this.metaChangedLinkCount++;
	}

	public void metaChangedNode() {
		this.metaChangedNodeCount++;
	}

	/**
	 * Counts only; unlike the other error methods it takes no ScanError and does not call the
	 * consumer.
	 */
	public void metaError() {
		this.metaErrorCount++;
	}

	/**
	 * Covers only errors recorded through addScanError; node, item and link errors are not
	 * included.
	 */
	public int getScanErrorCount() {
		return this.scanErrorCount;
	}

	/**
	 * Takes a snapshot of the counters as they are now, so counting can go on afterwards; the
	 * arguments must stay in the order the BackupSelectionResult constructor expects.
	 */
	public BackupSelectionResult toResult() {
		return new BackupSelectionResult(addedNodeCount, addedItemCount, addedLinkCount, totalAddedSize, removedNodeCount, removedItemCount, removedLinkCount, totalRemovedSize, unchangedNodeCount, unchangedItemCount, unchangedLinkCount, totalUnchangedSize,
				changedItemCount, totalChangedSize, missingItemCount, totalMissingSize, scanErrorCount, nodeErrorCount, itemErrorCount, linkErrorCount, totalErrorSize, metaChangedNodeCount, metaChangedItemCount, metaChangedLinkCount, totalMetaChangedSize, metaErrorCount);
	}

	/**
	 * Same counters as toResult, preceded by the last recorded path, so it can be called at any
	 * point during the selection.
	 */
	public BackupSelectionProgress toProgress() {
		return new BackupSelectionProgress(lastPath, addedNodeCount, addedItemCount, addedLinkCount, totalAddedSize, removedNodeCount, removedItemCount, removedLinkCount, totalRemovedSize, unchangedNodeCount, unchangedItemCount, unchangedLinkCount, totalUnchangedSize,
				changedItemCount, totalChangedSize, missingItemCount, totalMissingSize, scanErrorCount, nodeErrorCount, itemErrorCount, linkErrorCount, totalErrorSize, metaChangedNodeCount, metaChangedItemCount, metaChangedLinkCount, totalMetaChangedSize, metaErrorCount);
	}
}
