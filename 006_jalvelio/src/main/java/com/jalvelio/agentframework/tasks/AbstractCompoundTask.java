/*
 * Holds two Progress counters, one for the whole task and one for the current sub-step, and
 * reports them together through TaskDto.toCompoundProgress. Subclasses drive the protected flags
 * directly. cancelTask only records a flag that the work must check itself, and doTask does
 * nothing until overridden.
 */
package com.jalvelio.agentframework.tasks;

import com.jalvelio.agentframework.tasks.dto.TaskDto;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.stream.Progress;
import com.jalvelio.util.stream.ProgressImpl;

public abstract class AbstractCompoundTask implements CompoundTask {

	protected boolean displayCurrentProgress;
	protected int transactionState;
	protected boolean cancelled;
	private final Progress totalProgress;
	private final Progress currentProgress;

	protected AbstractCompoundTask() {
		this(new ProgressImpl(), new ProgressImpl());
	}

	/**
	 * Both counters are checked for null before being stored, so getTaskProgress can always hand
	 * them to the converter. A new task starts not cancelled, outside any transaction, and without
	 * sub-progress display.
	 */
	protected AbstractCompoundTask(Progress totalProgress, Progress currentProgress) {
		displayCurrentProgress = false;
		transactionState = CompoundTask.NO_TRANSACTION;
		cancelled = false;
		if (totalProgress== null)
			throw new ArgumentNullException("totalProgress");
		if (currentProgress == null)
			throw new ArgumentNullException("currentProgress");
		this.totalProgress = totalProgress;
		this.currentProgress = currentProgress;
	}

	public Progress getTotalProgress() {
		return totalProgress;
	}

	public Progress getCurrentProgress() {
		return currentProgress;
	}

	@Override
	public TaskStatusValue getTaskProgress() {
		return TaskDto.toCompoundProgress(totalProgress, currentProgress);
	}

	@Override
	public boolean cancelTask() {
		cancelled = true;
		return true;
	}

	@Override
	public void doTask() {
	}

	@Override
	public boolean isDisplaySubTaskProgress() {
		return displayCurrentProgress;
	}

	@Override
	public int getTaskTransactionState() {
		return transactionState;
	}

	@Override
	public boolean wasTaskSuccessful() {
		return true;
	}
}
