/*
 * Extends the basic task contract with transaction-state codes, a sub-task progress display flag
 * and a success check.
 */
package com.jalvelio.agentframework.tasks;

public interface CompoundTask extends GenericTask {

	static final int NO_TRANSACTION = 0;
	static final int TRANSACTION_IN_PROGRESS = 1;

	boolean isDisplaySubTaskProgress();

	int getTaskTransactionState();

	boolean wasTaskSuccessful();
}
