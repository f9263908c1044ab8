/*
 * Runs service tasks one at a time on a dedicated thread, in submission order. executeTask queues
 * a task, registers it with the TaskTracker to get a tracking id, and starts it if nothing is
 * running. When a TaskThread finishes it clears the current runner and starts the next queued task
 * itself, so the queue drains without polling. The taskQueue object is the lock guarding both the
 * queue and currentTaskRunner. After shutdown, the next attempt to start a task discards
 * everything still queued, and the running task is not interrupted.
 */
package com.jalvelio.agentservice.tasks;

import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.Task;
import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentframework.tasks.TaskState;
import com.jalvelio.agentservice.service.ServiceImpl;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.service.tasks.SleepPreventingContextFactory;
import com.jalvelio.service.tasks.TaskLog;
import com.google.common.base.Preconditions;
import com.talrotro.shared.util.NoThrowCloseable;
import com.talrotro.telemetry.TelemetrySession;

import java.util.LinkedList;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskProcessor implements TaskExecutor {
  private static final Logger log = LoggerFactory.getLogger(ServiceImpl.class);
  /**
   * LinkedList gives FIFO order; it and currentTaskRunner are only read or changed while holding
   * this queue's monitor.
   */
  private final Queue<AbstractServiceTask> taskQueue = new LinkedList<>();
  private final IdleTask idleTask;
  /**
   * Null while nothing runs; set when a TaskThread is started and reset by that same thread when
   * it finishes.
   */
  private TaskThread currentTaskRunner;
  private final SleepPreventingContextFactory sleepPreventingContextFactory;
  private final TaskTracker taskTracker;
  /**
   * Volatile so that a shutdown request from any thread is seen by the next executeNextTask call.
   */
  private volatile boolean shutdown;
  private MemoryManager memoryManager;

  public TaskProcessor(
      TaskTracker taskTracker,
      SleepPreventingContextFactory sleepPreventingContextFactory,
      MemoryManager memoryManager) {
    this.taskTracker = taskTracker;
    this.sleepPreventingContextFactory = sleepPreventingContextFactory;
    this.idleTask = new IdleTask();
    this.memoryManager = memoryManager;
  }

  @Override public String executeTask(Task task) {
    // Only AbstractServiceTask instances can be queued; any other Task is rejected before the lock
    // is taken.
    if (!(task instanceof AbstractServiceTask)) {
      throw new IllegalArgumentException(
          "Until fixed, tasks must extend from AbstractServiceTask");
    }
    synchronized (taskQueue) {
      boolean added = queueForExecution((AbstractServiceTask) task);
      if (!added) {
        // An empty string instead of a tracking id means the task was already running or queued
        // and was not tracked again.
        return "";
      }
      String taskTrackingId = taskTracker.trackTask(task);
      executeNextTask();
      return taskTrackingId;
    }
  }

  /** Queue task for execution.
   *
   * @param task the task to queue
   * @return true if the task was actually queued, false if it is already queued or executing
   */
  private boolean queueForExecution(AbstractServiceTask task) {
    Preconditions.checkNotNull(task, "task");
    if (task.getTaskState() != TaskState.READY) {
      throw new IllegalStateException("task must be in ready state");
    }

    // ignore request to queue task that is being executed
    AbstractServiceTask current = getCurrentTask();
    // Duplicates are found by equals here and by contains below, so this depends on how the task
    // defines equality.
    if (task.equals(current)) {
      log.debug("Task {} could not be queued for execution as it is already executing", task);
      return false;
    }

    // ignore request to queue task that is already in the queue
    if (taskQueue.contains(task)) {
      log.debug("Task {} could not be queued for execution as it is already in the queue", task);
      return false;
    }
    // attempt to add the task to the queue
    Preconditions.checkState(taskQueue.add(task), "queue did not accept task: %s", task);
    log.debug("Task {} was queued for execution", task);
    return true;
  }

  /**
   * Starts the head of the queue on a new TaskThread if nothing is running, and returns true only
   * when a thread was started. Callers already hold the queue lock.
   */
  private boolean executeNextTask() {
    if (shutdown) {
      return discardQueuedTasks();
    } else if (currentTaskRunner != null) {
      return false; // already executing a task, cannot start the next one (but also not an error)
    } else {
      AbstractServiceTask task = taskQueue.poll();
      if (task == null) {
        return false;
      } else {
        currentTaskRunner = new TaskThread(task);
        currentTaskRunner.start();
        return true;
      }
    }
  }

  private boolean discardQueuedTasks() {
    synchronized (taskQueue) {
      if (!taskQueue.isEmpty()) {
        log.debug("Task queue has shut down, discarding {} unexecuted tasks:", taskQueue.size());
        AbstractServiceTask task;
        while ((task = taskQueue.poll()) != null) {
          log.debug("  Discarding task {} ({})", task.getTaskId(), task.toString());
        }
      }
    }
    return false;
  }

  public AbstractServiceTask getCurrentTask() {
    synchronized (taskQueue) {
      return currentTaskRunner == null ? idleTask : currentTaskRunner.getTask();
    }
  }

  public void shutdown() {
    shutdown = true;
  }

  /**
   * Cancels whatever is running now. The runner is copied under the lock, but the task's
   * cancelTask call happens outside it.
   */
  public void cancelTask(CancellationSource source) {
    TaskThread runner;
    synchronized (taskQueue) {
      runner = currentTaskRunner;
    }
    if (runner == null) {
      return; // nothing to cancel
    } else if (runner.getTask().getTaskTransactionState() == 1) {
      return; // task cannot be cancelled
    } else if (runner.getTask().cancelTask(source)) {
      // The thread is interrupted only if the task's own cancelTask returns true.
      runner.interrupt();
    }
  }

  /**
   * Cancel a task, no matter if it is currently executing or queued for execution at the moment.
   *
   * @param source cancelling source
   * @param trackingId tracking Id of the task to cancel
   * @return a human readable message describing the result of the operation
   */
  public String cancelTask(CancellationSource source, String trackingId) {
    synchronized (taskQueue) {
      // Passing false keeps cancellation from refreshing the task's time-to-live in the tracker.
      AbstractServiceTask task = (AbstractServiceTask) taskTracker.getTask(trackingId, false);
      if (task == null) {
        return "Task does not exist or has been cancelled";
      }

      TaskThread runner = currentTaskRunner;
      if (runner != null && runner.getTask() == task) {
        if (task.getTaskTransactionState() == 1) {
          return "Task may not be cancelled";
        } else {
          if (task.cancelTask(source)) {
            runner.interrupt();
          }
          return "Task cancel request sent";
        }
      }

      TaskState state = task.getTaskState();
      if (state == TaskState.RUNNING) {
        throw new IllegalStateException("Task must not be in running state.");
      } else if (state == TaskState.READY) {
        // A queued task is removed from both the queue and the tracker, so its tracking id is
        // unknown afterwards.
        taskQueue.remove(task);
        taskTracker.removeTask(trackingId);
        return "Task dequeued";
      } else if (state == TaskState.DONE) {
        return "Task completed";
      }
      throw new IllegalStateException("Task must be in done state.");
    }
  }

  /** Idle task presented as the current task when nothing is running. */
  private class IdleTask extends AbstractServiceTask {
    /**
     * Task id 0 and the message Idle mark the placeholder. TaskThread rejects it, so it is never
     * run on a TaskThread.
     */
    IdleTask() {
      super(TaskLog::empty, TelemetrySession.NO_OP);
      getTotalProgress().setMessage("Idle");
      taskId = 0;
    }

    @Override public void doTask() {
      try {
        Thread.sleep(200);
        errorCode.set(ERROR_ALL_OK);
      } catch (InterruptedException e) {
        log.error("Idle task interrupted.", e);
      }
    }
  }

  private class TaskThread extends Thread {
    private final AbstractServiceTask task;

    TaskThread(AbstractServiceTask task) {
      super("ServiceTaskThread");
      this.task = task;
      if (task == null) {
        throw new IllegalArgumentException("Task is required");
      } else if (task instanceof IdleTask) {
        throw new IllegalArgumentException("Task may not be an instance of " + IdleTask.class.getName());
      }
    }

    public AbstractServiceTask getTask() {
      return task;
    }

    @Override public String toString() {
      return task.toString();
    }

    @Override public void run() {
      // The sleep-preventing context spans the task's run and is named after the task's string
      // form.
      try (NoThrowCloseable sleepPreventingContext = sleepPreventingContextFactory.createSleepPreventingContext(task.toString())) {
        try {
          log.debug("Task {} starting.", task);
          task.run();
          log.debug("Task {} finished.", task);
        } catch (Exception e) {
          log.error("Task " + task + " failed.", e);
        } finally {
          log.debug("Queuing next task for execution (if available).");
          // Under the lock the task is marked done and the runner cleared before executeNextTask,
          // because that method starts nothing while currentTaskRunner is set.
          synchronized (taskQueue) {
            task.done();
            currentTaskRunner = null;
            // The context is closed here explicitly, before memory is trimmed and the next task
            // starts, and is closed again by try-with-resources on exit.
            sleepPreventingContext.close();
            // Working memory is trimmed between tasks while the queue lock is still held.
            memoryManager.clearWorkingMemory();
            executeNextTask();
          }
        }
      }
    }
  }
}
