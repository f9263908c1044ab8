/*
 * Keeps a registry from generated tracking ids to submitted tasks and answers status, result and
 * log-page queries by id. trackTask creates the ids, and lookups through getTask refresh a
 * per-task timestamp. A scheduled maintenance pass drops finished tasks whose timestamp is older
 * than the configured time to live, then runs their cleanup outside the lock. Every access to the
 * map synchronizes on the map itself, and unfinished tasks have their timestamp reset on each
 * pass, so they are never expired.
 */
package com.jalvelio.agentservice.tasks;

import com.jalvelio.agentframework.tasks.Task;
import com.jalvelio.agentframework.tasks.TaskResultProvider;
import com.jalvelio.agentframework.tasks.TaskState;
import com.jalvelio.dto.tasks.TaskLogEntry;
import com.jalvelio.dto.tasks.TaskLogLevel;
import com.jalvelio.dto.tasks.TaskLogPage;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatus;
import com.jalvelio.dto.tasks.TaskStatusList;
import com.jalvelio.dto.tasks.TaskStatusListEntry;
import com.jalvelio.dto.tasks.TaskStatusType;
import com.jalvelio.service.tasks.TaskLog;
import com.google.common.base.Preconditions;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;

public class TaskTracker implements TaskResultProvider {
  private static final Logger log = LoggerFactory.getLogger(TaskTracker.class);
  private final Map<String, TaskTrackerHandle> trackingIdToTaskMap = new HashMap<>();
  private final int timeToLiveMillis;
  /**
   * Last numeric suffix handed out. It is seeded with the creation time and strictly increases, so
   * ids stay unique even when two tasks are tracked within the same millisecond.
   */
  private long lastIndexForTaskId;

  public TaskTracker(int timeToLiveMillis) {
    this.timeToLiveMillis = timeToLiveMillis;
    this.lastIndexForTaskId = System.currentTimeMillis();
  }

  /**
   * Retrieve the specified task from the tracker. Each call to this method will update the
   * internal timestamp on the task meaning it is considered active.
   *
   * @param trackingId TaskID of the task to retrieve.
   * @return Requested task or null if not found.
   * @throws NullPointerException if trackingId is null.
   */
  public Task getTask(String trackingId) {
    return getTask(trackingId, true);
  }

  // Retrieve task and optionally update internal timestamp
  Task getTask(String trackingId, boolean resetTTL) {
    // A null id fails at once with NullPointerException instead of a silent map miss.
    Preconditions.checkNotNull(trackingId, "trackingId");
    synchronized (trackingIdToTaskMap) {
      TaskTrackerHandle handle = trackingIdToTaskMap.get(trackingId);
      if (handle == null) {
        return null;
      }

      // Status-list and cancellation lookups pass false, so listing or cancelling a finished task
      // does not keep it alive.
      if (resetTTL) {
        handle.setTimeStamp(System.currentTimeMillis());
      }
      return handle.getTask();
    }
  }

  /**
   * Register a task with the tracker.
   *
   * @param task the task to track.
   * @return Tracking ID for the supplied task.
   */
  String trackTask(Task task) {
    Preconditions.checkNotNull(task, "task");
    synchronized (trackingIdToTaskMap) {
      String instanceId;
      // ensures that trackingId is unique
      lastIndexForTaskId = Math.max(lastIndexForTaskId + 1, System.currentTimeMillis());
      instanceId = String.format("%s-%d", task.getClass().getSimpleName(), lastIndexForTaskId);
      TaskTrackerHandle taskHandle = new TaskTrackerHandle(task);
      trackingIdToTaskMap.put(instanceId, taskHandle);
      return instanceId;
    }
  }

  public TaskStatusList getTaskStatusList() {
    TaskStatusList statusList = new TaskStatusList();
    synchronized (trackingIdToTaskMap) {
      // Ids are sorted as strings, which groups tasks by class name and, for suffixes of equal
      // length, orders them by suffix.
      SortedSet<String> sortedSet = new TreeSet<>(trackingIdToTaskMap.keySet());
      for (String id : sortedSet) {
        TaskStatus status = getStatus(id, false);
        if (status == null) {
          continue;
        }
        TaskStatusListEntry entry = new TaskStatusListEntry();
        entry.setId(id);
        entry.setTaskStatus(status);
        statusList.getTasks().add(entry);
      }
    }
    return statusList;
  }

  @Override
  public TaskStatus getTaskStatus(String taskTrackingId) {
    return getStatus(taskTrackingId, true);
  }

  private TaskStatus getStatus(String taskTrackingId, boolean resetTTL) {
    Task task = getTask(taskTrackingId, resetTTL);
    if (task == null) {
      return null;
    }

    // READY and DONE yield a bare QUEUED or COMPLETED status; only a RUNNING task is asked for its
    // own detailed status.
    switch (task.getTaskState()) {
      case READY:
        TaskStatus status = new TaskStatus();
        status.setType(TaskStatusType.QUEUED);
        return status;
      case RUNNING:
        return task.getTaskStatus();
      case DONE:
        status = new TaskStatus();
        status.setType(TaskStatusType.COMPLETED);
        return status;
      default:
        throw new IllegalStateException("Unknown task state: " + task.getTaskState());
    }
  }

  @Override public TaskResult getTaskResult(String taskTrackingId) {
    Task task = getTask(taskTrackingId, true);
    if (task == null) {
      return null;
    }

    if (task.getTaskState() == TaskState.DONE) {
      return task.getTaskResult();
    } else {
      // Asking for the result of a queued or running task throws, whereas an unknown id returns
      // null.
      throw new IllegalStateException("The task is not finished");
    }
  }

  @Override
  public TaskLogPage getTaskLogPage(
      String taskTrackingId,
      TaskLogLevel level,
      final int indexFrom,
      int limit
  ) {
    if (indexFrom < 0) {
      throw new IllegalArgumentException("level must be non-negative");
    } else if (limit <= 0) {
      throw new IllegalArgumentException("limit must be positive");
    }

    Task task = getTask(taskTrackingId, true);
    if (task == null) {
      throw new IllegalStateException("The task does not exist");
    }

    TaskLogPage page = new TaskLogPage();
    // A task that has not started gets indices of -1 and no entries.
    if (task.getTaskState() == TaskState.READY) {
      page.setFirstEntryIndex(-1);
      page.setLastEntryIndex(-1);
      return page;
    }

    TaskLog taskLog = task.getTaskLog();
    int logMsgCount = taskLog.getMessageCount();

    // When indexFrom is at or past the end, both indices equal the message count, so the caller
    // can resume from there.
    if (logMsgCount <= indexFrom) {
      page.setFirstEntryIndex(logMsgCount);
      page.setLastEntryIndex(logMsgCount);
      return page;
    }

    List<TaskLogEntry> entries = page.getEntries();
    int firstIndex = -1;
    // lastIndex follows the loop index and ends on the last log index examined, whether or not
    // that message was included; with no match, the first index falls back to it too.
    int lastIndex = indexFrom - 1;
    int count = 0;

    for (int i = indexFrom; i < logMsgCount; ++i) {
      String message = taskLog.getMessage(i);
      ++lastIndex;
      TaskLogEntry entry = new TaskLogEntry();

      // The missing breaks make INFO accept M:, W: and E: messages, WARN accept W: and E:, and
      // ERROR only E:, each with its two-character prefix stripped. Messages with none of these
      // prefixes are skipped but still advance lastIndex.
      switch (level) {
        case INFO:
          if (message.startsWith("M:")) {
            entry.setLevel(TaskLogLevel.INFO);
            entry.setMessage(message.substring(2));
            entries.add(entry);
            ++count;
            if (firstIndex == -1) {
              firstIndex = lastIndex;
            }
          }
          // NOTE: switch fallthrough
        case WARN:
          if (message.startsWith("W:")) {
            entry.setLevel(TaskLogLevel.WARN);
            entry.setMessage(message.substring(2));
            entries.add(entry);
            ++count;
            if (firstIndex == -1) {
              firstIndex = lastIndex;
            }
          }
        case ERROR:
          if (message.startsWith("E:")) {
            entry.setLevel(TaskLogLevel.ERROR);
            entry.setMessage(message.substring(2));
            entries.add(entry);
            ++count;
            if (firstIndex == -1) {
              firstIndex = lastIndex;
            }
          }
      }

      // Stops right after the limit-th included message, so lastIndex points at it. Example:
      // indexFrom 5, limit 2, level ERROR, with errors at 7 and 9, gives first 7 and last 9.
      if (count == limit) {
        break;
      }
    }

    // firstEntryIndex is set even if no messages have been included
    page.setFirstEntryIndex(firstIndex == -1 ? lastIndex : firstIndex);
    page.setLastEntryIndex(lastIndex);

    return page;
  }

  boolean isTrackingTask(String taskTrackingId) {
    synchronized (trackingIdToTaskMap) {
      TaskTrackerHandle handle = trackingIdToTaskMap.get(taskTrackingId);
      return handle != null;
    }
  }

  void removeTask(String taskTrackingId) {
    synchronized (trackingIdToTaskMap) {
      TaskTrackerHandle handle = trackingIdToTaskMap.get(taskTrackingId);
      if (handle == null) {
        return;
      } else if (handle.getTask().getTaskState() != TaskState.READY) {
        throw new IllegalStateException("task must be in queued state");
      } else {
        trackingIdToTaskMap.remove(taskTrackingId);
      }
    }
  }

  /**
   * Runs 30 seconds after the previous run finished. Stale handles are removed under the lock,
   * then doTaskCleanup runs for each without holding it, so slow cleanup does not block lookups; a
   * failing cleanup is logged and the others still run.
   */
  @Scheduled(fixedDelay = 30000)
  void doMaintenance() {
    log.trace("Clean up of stale tasks started.");
    try {
      Map<String, TaskTrackerHandle> oldTasks;
      synchronized (trackingIdToTaskMap) {
        oldTasks = removeStaleTasks();
      }
      for (Map.Entry<String, TaskTrackerHandle> mapEntry : oldTasks.entrySet()) {
        TaskTrackerHandle handle = mapEntry.getValue();
        Task task = handle.getTask();
        try {
          log.debug(String.format("Cleaning up task [%s]", task.getClass().getSimpleName()));
          task.doTaskCleanup();
        } catch (Exception ex) {
          log.error(String.format("Error doing cleanup for task [%s]", task.getClass().getSimpleName()), ex);
        }
      }
    } finally {
      log.trace("Clean up of stale tasks completed.");
    }
  }

  private Map<String, TaskTrackerHandle> removeStaleTasks() {
    long now = System.currentTimeMillis();
    Iterator<Map.Entry<String, TaskTrackerHandle>> it = trackingIdToTaskMap.entrySet().iterator();
    Map<String, TaskTrackerHandle> result = new HashMap<>();
    while (it.hasNext()) {
      Map.Entry<String, TaskTrackerHandle> entry = it.next();
      TaskTrackerHandle taskHandle = entry.getValue();
      if (taskHandle.getTask().getTaskState() != TaskState.DONE) {
        // reset timer for tasks that are not yet complete
        taskHandle.setTimeStamp(now);
      } else if (now - taskHandle.getTimeStamp() > timeToLiveMillis) {
        it.remove();
        result.put(entry.getKey(), taskHandle);
      }
    }
    return result;
  }

  /** Return the most recent tracking id for the type of the given task, if one exists. */
  public Optional<String> getMostRecentTaskId(Task task) {
    // The trailing dash keeps a class named Foo from matching the ids of a class named FooBar.
    String taskIdPrefix = String.format("%s-", task.getClass().getSimpleName());

    List<TaskStatusListEntry> taskStatusList = getTaskStatusList().getTasks();

    Optional<TaskStatusListEntry> entry = taskStatusList
      .stream()
      .filter(e -> e.getId().startsWith(taskIdPrefix))
      // Order first by tracking id (desc), then by status type.
      .sorted(Comparator.comparing(TaskStatusListEntry::getId).reversed().thenComparing(e -> {
        switch (e.getTaskStatus().getType()) {
          case QUEUED:
            return 0;
          case ACTIVE:
            return 1;
          case COMPLETED:
          default:
            return 2;
        }
      }))
      .filter(e -> e.getId().startsWith(taskIdPrefix))
      .findFirst();

    return entry.map(TaskStatusListEntry::getId);
  }
}
