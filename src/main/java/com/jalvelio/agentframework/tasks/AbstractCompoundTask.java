/*
 * Base for compound tasks that holds two progress trackers, one for the whole task and one for the
 * current step. It derives the reported status from both through TaskDto. Subclasses supply doTask
 * and may set transactionState. cancelTask only sets the cancelled flag, which subclasses can
 * read, and returns true.
 */
package com.jalvelio.agentframework.tasks;

import com.jalvelio.agentframework.tasks.dto.TaskDto;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.shared.progress.Progress;
import com.jalvelio.shared.progress.ProgressImpl;
import com.google.common.base.Preconditions;

public abstract class AbstractCompoundTask implements CompoundTask {
	
	private final Progress totalProgress;
	private final Progress currentProgress;
    /**
     * Starts as NO_TRANSACTION; getTaskTransactionState reports whatever subclasses store here.
     */
    protected int transactionState = CompoundTask.NO_TRANSACTION;
    protected boolean cancelled = false;
    
	/**
	 * Package-private, so only classes in this package can extend it; each instance gets its own
	 * fresh ProgressImpl pair.
	 */
	AbstractCompoundTask() {
		this(new ProgressImpl(), new ProgressImpl());
	}
	
    @Override
    public int getTaskTransactionState() {
        return transactionState;
    }

	private AbstractCompoundTask(Progress totalProgress, Progress currentProgress) {
		// Null progress objects fail here at construction, so getTaskProgress never works on null.
		this.totalProgress = Preconditions.checkNotNull(totalProgress, "totalProgress");
		this.currentProgress = Preconditions.checkNotNull(currentProgress, "currentProgress");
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
    public boolean cancelTask(final CancellationSource cancellationSource) {
		cancelled = true;
		return true;
	}

    @Override
	public abstract void doTask();
}
