/*
 * Base for runnable service tasks. run marks the task RUNNING and calls doTask. Any throwable
 * becomes ERROR_FATAL, unless doTask already set a code, and is logged rather than rethrown. done
 * must be called separately to move RUNNING to DONE. getTaskResult then reads errorCode to build
 * either a success result or an error result that carries the code and the total-progress message.
 * The id comes from a TaskId annotation on the concrete class, and equality and hashing go by
 * concrete class alone.
 */
package com.jalvelio.agentframework.tasks;

import com.jalvelio.dto.tasks.GenericServiceTaskSuccess;
import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.service.tasks.TaskLog;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractServiceTask extends AbstractCompoundTask implements Task {

	public static final int ERROR_FATAL = -1;
	public static final int ERROR_ALL_OK = 0;
	protected static final int ERROR_DERIVED_CUSTOM_START = 20;
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractServiceTask.class);

	protected int errorCode;
	protected int taskId;
	private TaskState state;
	private final TaskLog taskLog;

	protected AbstractServiceTask(TaskLogConfiguration taskLogConfiguration) {
		super();
		errorCode = ERROR_ALL_OK;
		state = TaskState.READY;
		taskLog = taskLogConfiguration.getMemoryLog();
		// When the concrete class has no TaskId annotation, taskId stays 0 unless a subclass
		// assigns it.
		TaskId serviceTaskId = getClass().getAnnotation(TaskId.class);
		if (serviceTaskId != null)
			taskId = serviceTaskId.value();
	}

	@Override
	public  int getTaskErrorCode() {
		return errorCode;
	}

	@Override
	public  TaskState getTaskState() {
		return state;
	}

	@Override
	public  int getTaskId() {
		return taskId;
	}

	/**
	 * Returns true without setting the inherited cancelled flag.
	 */
	@Override
	public  boolean cancelTask() {
		return true;
	}

	@Override
	public TaskLog getTaskLog() {
		return taskLog;
	}

	@Override
	public int hashCode() {
		return getClass().hashCode();
	}

	/**
	 * Any two instances of the same concrete class are equal, so a hash set holds at most one task
	 * per class.
	 */
	@Override
	public boolean equals(Object ref) {
		return ref != null && ref.getClass().equals(getClass());
	}

	@Override
	public String toString() {
		// Strips everything up to the last dot, e.g. "a.b.BackupTask" gives "BackupTask"; a nested
		// class keeps its "Outer$Inner" form.
		return getClass().getName().replaceAll(".*\\.", "");
	}

	@Override
	public final void run() {
		try {
			state = TaskState.RUNNING;
			doTask();
		} catch (Throwable e) {
			// A code set by doTask before it threw is kept; only the default ERROR_ALL_OK is
			// replaced.
			if (errorCode == ERROR_ALL_OK)
				errorCode = ERROR_FATAL;
			LOGGER.error("Task failed.", e);
		}
	}

	public final void done() {
		// Throws IllegalStateException unless run has set RUNNING, so calling done before run, or
		// twice, fails.
		Preconditions.checkState(state == TaskState.RUNNING, "task must be running to be set to done");
		state = TaskState.DONE;
	}

	protected TaskSuccessResult getTaskResultOnSuccess() {
		return new GenericServiceTaskSuccess();
	}

	/**
	 * The message is taken from the total counter, so work should leave its failure text there
	 * before returning.
	 */
	protected TaskErrorResult getTaskResultOnError() {
		TaskErrorResult error = new TaskErrorResult();
		error.setExitCode(errorCode);
		error.setMessage(getTotalProgress().getMessage());
		return error;
	}

	@Override
	public TaskResult getTaskResult() {
		TaskResult result = new TaskResult();
		if (errorCode != ERROR_ALL_OK)
			result.setError(getTaskResultOnError());
		else
			result.setSuccess(getTaskResultOnSuccess());
		return result;
	}

	@Override
	public void doTaskCleanup() {
	}
}
