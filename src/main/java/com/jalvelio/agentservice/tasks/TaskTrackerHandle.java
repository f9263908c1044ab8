/*
 * Pairs a tracked task with its last-activity time in milliseconds, which starts at creation and
 * is refreshed by TaskTracker lookups and by maintenance.
 */
package com.jalvelio.agentservice.tasks;

import com.jalvelio.agentframework.tasks.Task;
import com.google.common.base.Preconditions;

class TaskTrackerHandle {
  private final Task task;
  private long timeStamp;

  TaskTrackerHandle(Task task) {
    this.task = Preconditions.checkNotNull(task, "task");
    this.timeStamp = System.currentTimeMillis();
  }

  Task getTask() {
    return task;
  }

  long getTimeStamp() {
    return timeStamp;
  }

  void setTimeStamp(long timeStamp) {
    this.timeStamp = timeStamp;
  }
}
