/*
 * Holds an immutable set of counters from selecting entries for a backup: for nodes, items and
 * links, how many were added, removed, unchanged, changed, missing, meta-changed or failed, with
 * byte totals per group. Results from separate parts are combined with add, which builds a new
 * instance from field-wise sums, and EMPTY serves as the starting value for such a running sum.
 * getTotalErrorCount collapses the five error counters into the single number that BackupSummary
 * uses.
 */
package com.jalvelio.backup;

/**
 * The interface shares this class's simple name, so it must be written fully qualified here;
 * inside this file the bare name always means this class.
 */
public class BackupSelectionResult implements com.jalvelio.backup.statistics.BackupSelectionResult {
	/**
	 * All twenty-six arguments are zero, so x.add(EMPTY) returns the same counters as x and EMPTY
	 * can start a running sum; since instances never change, one shared instance is enough.
	 */
	public static final BackupSelectionResult EMPTY = new BackupSelectionResult(0, 0, 0, 0,
																				0, 0, 0, 0,
																				0, 0, 0, 0,
																				0, 0,
																				0, 0,
																				0, 0, 0, 0, 0,
																				0, 0, 0, 0,
																				0);

	private final int addedNodeCount;
	private final int addedItemCount;
	private final int addedLinkCount;
	private final long totalAddedSize;

	private final int removedNodeCount;
	private final int removedItemCount;
	private final int removedLinkCount;
	private final long totalRemovedSize;

	private final int unchangedNodeCount;
	private final int unchangedItemCount;
	private final int unchangedLinkCount;
	private final long totalUnchangedSize;

	/**
	 * Changed and missing figures exist only for items; there are no node or link variants of
	 * them.
	 */
	private final int changedItemCount;
	private final long totalChangedSize;

	private final int missingItemCount;
	private final long totalMissingSize;

	/**
	 * Scan errors are counted apart from node, item and link errors; these four and metaErrorCount
	 * all feed getTotalErrorCount, while totalErrorSize does not.
	 */
	private final int scanErrorCount;
	private final int nodeErrorCount;
	private final int itemErrorCount;
	private final int linkErrorCount;
	private final long totalErrorSize;

	private final int metaChangedNodeCount;
	private final int metaChangedItemCount;
	private final int metaChangedLinkCount;
	private final long totalMetaChangedSize;

	private final int metaErrorCount;

	/**
	 * Arguments come in field order, grouped as added, removed, unchanged, changed, missing, error
	 * and meta-changed, with metaErrorCount last; nothing is checked, so negative values are
	 * stored as given.
	 */
	public BackupSelectionResult(int addedNodeCount, int addedItemCount, int addedLinkCount, long totalAddedSize,
			int removedNodeCount, int removedItemCount, int removedLinkCount, long totalRemovedSize,
			int unchangedNodeCount, int unchangedItemCount, int unchangedLinkCount, long totalUnchangedSize,
			int changedItemCount, long totalChangedSize, int missingItemCount, long totalMissingSize,
			int scanErrorCount, int nodeErrorCount, int itemErrorCount, int linkErrorCount, long totalErrorSize,
			int metaChangedNodeCount, int metaChangedItemCount, int metaChangedLinkCount, long totalMetaChangedSize,
			int metaErrorCount) {
		this.addedNodeCount = addedNodeCount;
		this.addedItemCount = addedItemCount;
		this.addedLinkCount = addedLinkCount;
		this.totalAddedSize = totalAddedSize;

		this.removedNodeCount = removedNodeCount;
		this.removedItemCount = removedItemCount;
		this.removedLinkCount = removedLinkCount;
		this.totalRemovedSize = totalRemovedSize;

		this.unchangedNodeCount = unchangedNodeCount;
		this.unchangedItemCount = unchangedItemCount;
		this.unchangedLinkCount = unchangedLinkCount;
		this.totalUnchangedSize = totalUnchangedSize;

		this.changedItemCount = changedItemCount;
		this.totalChangedSize = totalChangedSize;

		this.missingItemCount = missingItemCount;
		this.totalMissingSize = totalMissingSize;

		this.scanErrorCount = scanErrorCount;
		this.nodeErrorCount = nodeErrorCount;
		this.itemErrorCount = itemErrorCount;
		this.linkErrorCount = linkErrorCount;
		this.totalErrorSize = totalErrorSize;

		this.metaChangedNodeCount = metaChangedNodeCount;
		this.metaChangedItemCount = metaChangedItemCount;
		this.metaChangedLinkCount = metaChangedLinkCount;
		this.totalMetaChangedSize = totalMetaChangedSize;

		this.metaErrorCount = metaErrorCount;
	}

	public int getAddedNodeCount() {
		return addedNodeCount;
	}

	public int getAddedItemCount() {
		return addedItemCount;
	}

	public int getAddedLinkCount() {
		return addedLinkCount;
	}

	public long getTotalAddedSize() {
		return totalAddedSize;
	}

	public int getRemovedNodeCount() {
		return removedNodeCount;
	}

	public int getRemovedItemCount() {
		return removedItemCount;
	}

	public int getRemovedLinkCount() {
		return removedLinkCount;
	}

	public long getTotalRemovedSize() {
		return totalRemovedSize;
	}

	public int getUnchangedNodeCount() {
		return unchangedNodeCount;
	}

	public int getUnchangedItemCount() {
		return unchangedItemCount;
	}

	public int getUnchangedLinkCount() {
		return unchangedLinkCount;
	}

	public long getTotalUnchangedSize() {
		return totalUnchangedSize;
	}

	public int getChangedItemCount() {
		return changedItemCount;
	}

	public long getTotalChangedSize() {
		return totalChangedSize;
	}

	public int getMissingItemCount() {
		return missingItemCount;
	}

	public long getTotalMissingSize() {
		return totalMissingSize;
	}

	public int getScanErrorCount() {
		return scanErrorCount;
	}

	public int getNodeErrorCount() {
		return nodeErrorCount;
	}

	public int getItemErrorCount() {
		return itemErrorCount;
	}

	public int getLinkErrorCount() {
		return linkErrorCount;
	}

	public long getTotalErrorSize() {
		return totalErrorSize;
	}

	public int getMetaChangedNodeCount() {
		return metaChangedNodeCount;
	}

	public int getMetaChangedItemCount() {
		return metaChangedItemCount;
	}

	public int getMetaChangedLinkCount() {
		return metaChangedLinkCount;
	}

	public long getTotalMetaChangedSize() {
		return totalMetaChangedSize;
	}

	public int getMetaErrorCount() {
		return metaErrorCount;
	}

	/**
	 * Sums field by field into a new instance and leaves both operands unchanged. Counters use
	 * plain int and long addition, so a sum past the type's range wraps around without an error.
	 * Example: addedItemCount 4 plus 6 gives 10, and totalAddedSize 1000 plus 500 gives 1500.
	 * Passing null throws NullPointerException at the first getter call.
	 */
	public BackupSelectionResult add(BackupSelectionResult other) {
		return new BackupSelectionResult(this.addedNodeCount + other.getAddedNodeCount(),
										 this.addedItemCount + other.getAddedItemCount(),
										 this.addedLinkCount + other.getAddedLinkCount(),
										 this.totalAddedSize + other.getTotalAddedSize(),
										 this.removedNodeCount + other.getRemovedNodeCount(),
										 this.removedItemCount + other.getRemovedItemCount(),
										 this.removedLinkCount + other.getRemovedLinkCount(),
										 this.totalRemovedSize + other.getTotalRemovedSize(),
										 this.unchangedNodeCount + other.getUnchangedNodeCount(),
										 this.unchangedItemCount + other.getUnchangedItemCount(),
										 this.unchangedLinkCount + other.getUnchangedLinkCount(),
										 this.totalUnchangedSize + other.getTotalUnchangedSize(),
										 this.changedItemCount + other.getChangedItemCount(),
										 this.totalChangedSize + other.getTotalChangedSize(),
										 this.missingItemCount + other.getMissingItemCount(),
										 this.totalMissingSize + other.getTotalMissingSize(),
										 this.scanErrorCount + other.getScanErrorCount(),
										 this.nodeErrorCount + other.getNodeErrorCount(),
										 this.itemErrorCount + other.getItemErrorCount(),
										 this.linkErrorCount + other.getLinkErrorCount(),
										 this.totalErrorSize + other.getTotalErrorSize(),
										 this.metaChangedNodeCount + other.getMetaChangedNodeCount(),
										 this.metaChangedItemCount + other.getMetaChangedItemCount(),
										 this.metaChangedLinkCount + other.getMetaChangedLinkCount(),
										 this.totalMetaChangedSize + other.getTotalMetaChangedSize(),
										 this.metaErrorCount + other.getMetaErrorCount());
	}

	/**
	 * Adds the scan, item, link, node and meta error counts, e.g. 1 + 2 + 0 + 1 + 3 = 7; the byte
	 * total of failed entries is not part of it.
	 */
	public int getTotalErrorCount() {
		return getScanErrorCount() + getItemErrorCount() + getLinkErrorCount() + getNodeErrorCount() + getMetaErrorCount();
	}
}
