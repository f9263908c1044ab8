package com.jalvelio.agentframework.tasks;

import com.jalvelio.common.CancellationSource;
import com.jalvelio.dto.tasks.GenericServiceTaskSuccess;
import com.jalvelio.dto.tasks.TaskErrorResult;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.service.tasks.TaskLog;
import com.google.common.base.Preconditions;
import com.talrotro.telemetry.TelemetrySession;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractServiceTask extends AbstractCompoundTask implements Task {
    /** Nothing went wrong
     *
     */
    public static final int ERROR_ALL_OK = 0;
    /** CATCH-ALL
     * - If nothing else applies, or if the error code is unknown, use this
     * - Generic/original exception catches should use -1 as well
     * - Note that no +ve numbers should be used for CATCH-ALL.
     *   +ve numbers are reserved for cases where the task throwing the exception can determine the cause of the error
     * - Custom error handling should be added to capture specific exceptions and throw +ve numbers
     * <p>
     * if the abstract ends up erroring, probably means a custom class doesn't implement error handling properly.
     * */
    protected static final int ERROR_FATAL = -1;
    /** Default
     * - Used as initial value for Task instances
     * - This ensures we always detect instances that end up using default (always a code path which is missing)
     */
    protected static final int ERROR_DEFAULT = Integer.MIN_VALUE;
	/** Custom [derived] codes should start issuing from this point onward.
	 *
	 */
	protected static final int ERROR_DERIVED_CUSTOM_START = 20;
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractServiceTask.class);
    private final TaskLogAccessor taskLogAccessor;
    protected int taskId;
    /** Task to set errorCode to some value when task fails.
     *  Do NOT set task state to error after this is set.
     *  Set back to ERROR_ALL_OK if task succeeds.
     * */
    protected final AtomicInteger errorCode = new AtomicInteger(ERROR_DEFAULT);
    /**
     * Replaced by the operation session while run is active.
     */
    protected TelemetrySession telemetrySession;
    private String taskDescription;
    /**
     * Moves READY to RUNNING in run, then to DONE only through done().
     */
    private final AtomicReference<TaskState> state = new AtomicReference<>(TaskState.READY);
    private long startTime;
    private long elapsedTime;

    protected AbstractServiceTask(final AbstractServiceTask.TaskLogAccessor taskLogAccessor, TelemetrySession telemetrySession) {
        this.taskLogAccessor = taskLogAccessor;
        this.telemetrySession = telemetrySession;
        final TaskId serviceTaskId = getClass().getAnnotation(TaskId.class);
        if (serviceTaskId != null) {
            this.taskId = serviceTaskId.value();
            this.taskDescription = serviceTaskId.description();
        }
    }

    @Override
    public int getTaskErrorCode() {
        return errorCode.get();
    }

    @Override
    public TaskState getTaskState() {
        return state.get();
    }

    @Override
    public int getTaskId() {
        return taskId;
    }

	/**
	 * Overrides the compound version: it does not set the cancelled flag, only reports true.
	 */
	@Override
	public boolean cancelTask(final CancellationSource cancellationSource) {
		return true;
	}
	
	@Override
	public TaskLog getTaskLog() {
		return taskLogAccessor.getMemoryLog();
	}
	
	/**
	 * All instances of one class are equal and share a hash, so a set or map holds at most one
	 * task per class.
	 */
	@Override
	public int hashCode() {
		return getClass().hashCode();
	}
	
	@Override
	public boolean equals(Object ref) {
		return ref != null && ref.getClass().equals(getClass());
	}
	
	@Override
	public String toString() {
		// Strips the package, e.g. "com.jalvelio.x.FooTask" becomes "FooTask".
		return getClass().getName().replaceAll(".*\\.", ""); }
	
	@Override
	public final void run() {

		// Subclass telemetry in doTask goes to this operation session. It is closed when the block
		// ends, even if doTask throws.
		try (TelemetrySession telemetryOperations = telemetrySession.startOperation(taskDescription)) {
			telemetrySession = telemetryOperations;
            // A null description gives the name "null-START", and the END event below is then
            // skipped.
            telemetryOperations.trackEvent(taskDescription + "-START", Collections.<String, String>emptyMap(), Collections.<String, Double>emptyMap());
            startTime = System.currentTimeMillis();
			try {
			    // Set before doTask so that done(), called from within the task, finds RUNNING.
			    this.state.set(TaskState.RUNNING);
				doTask();
			} catch (Throwable e) {
                // try to set error code to -1.  If already set to some value (not MIN) then don't overwrite it
                if (!errorCode.compareAndSet(ERROR_DEFAULT, ERROR_FATAL)) {
                    // A code already set by doTask is kept and logged rather than overwritten with
                    // ERROR_FATAL.
                    LOGGER.error("Unexpected error code " + errorCode.get());
                }
				// Throwables are not rethrown; failure is visible only through the error code and
				// the task result.
				LOGGER.error("Task failed.", e);
            }
            // Measured whether doTask succeeded or failed; e.g. start 1000 and end 3500 give 2500
            // ms.
            elapsedTime = System.currentTimeMillis() - startTime;
            // The END event and its duration metric are sent only for tasks with a non-empty
            // description.
            if (taskDescription != null && !taskDescription.isEmpty()) {
                Map<String, Double> metrics = new HashMap<>();
                metrics.put("duration (ms)", Long.valueOf(elapsedTime).doubleValue());
                telemetryOperations.trackEvent(taskDescription + "-END", Collections.<String, String>emptyMap(), metrics);
            }
		}
	}
	
	/**
	 * Allowed once and only while RUNNING; a second call, or a call before run, throws
	 * IllegalStateException.
	 */
	public final void done() {
		Preconditions.checkState(state.compareAndSet(TaskState.RUNNING,  TaskState.DONE),
				"task must be running to be set to done");
	}

	/**
	 * Override this to create the TaskSuccessResult with sub-properties
	 * Base class populates only the time-stamp and duration.
	 * @return the success result
	 */
    protected TaskSuccessResult getTaskResultOnSuccess() {
		GenericServiceTaskSuccess success = new GenericServiceTaskSuccess();
		// startTime and elapsedTime stay 0 until run has completed.
		success.setStarted(startTime);
		success.setDuration(elapsedTime);
		return success;
    }

	protected TaskErrorResult getTaskResultOnError() {
		TaskErrorResult error = new TaskErrorResult();
		error.setExitCode(errorCode.get());
		// The error message is the last message of the total progress.
		error.setMessage(getTotalProgress().getMessage());
		return error;
	}

    @Override
    public TaskResult getTaskResult() {
		TaskResult result = new TaskResult();
		// Any non-zero code is an error, including ERROR_DEFAULT when doTask returned without
		// setting a code. Success needs errorCode set explicitly to ERROR_ALL_OK.
		if (errorCode.get() != ERROR_ALL_OK) {
			result.setError(getTaskResultOnError());
		} else {
			result.setSuccess(getTaskResultOnSuccess());
		}
        return result;
    }

	/** Default: For all classes which don't explicitly define clean-up logic */
    @Override
    public void doTaskCleanup() {
        // Nothing
    }

    /**
     * getTaskLog delegates to this on every call, so it returns the accessor's current log.
     */
    public interface TaskLogAccessor {

        TaskLog getMemoryLog();

    }
}
