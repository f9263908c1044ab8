/*
 * Builds the tasklet that runs after a backup task and decides which task id the post tasks should
 * follow. When the tasklet runs, it reads the previous task's result from the tracker and asks the
 * ContingencyPlan whether that result needs a follow-up. If it does, the plan starts that
 * follow-up work through queue(), and the returned id is handed on instead of the previous one.
 * Otherwise the previous id passes through unchanged. In both cases PostTasks.queue is called
 * exactly once, and the tasklet then returns a ContingencyPlanSuccess result with an empty list.
 */
package com.jalvelio.agentservice.backup.post;

import com.jalvelio.agentservice.tasks.TaskTracker;
import com.jalvelio.dto.tasks.ContingencyPlanProgress;
import com.jalvelio.dto.tasks.ContingencyPlanSuccess;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.service.tasks.Tasklet;
import com.google.common.base.Preconditions;

import java.time.Instant;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContingencyPlanFactory implements Tasklet.Factory {

    private static final Logger LOGGER = LoggerFactory.getLogger(ContingencyPlanFactory.class);

    private final TaskTracker tracker;
    private final String previousTaskId;
    private final ContingencyPlan plan;
    private final PostTasks postTasks;

    ContingencyPlanFactory(TaskTracker tracker, String previousTaskId, ContingencyPlan plan, PostTasks postTasks) {
        this.tracker = tracker;
        this.previousTaskId = previousTaskId;
        this.plan = plan;
        this.postTasks = postTasks;
    }

    @Override
    public String getTaskName() {
        return "Contingency plan";
    }

    @Override
    public Tasklet create(Instant startTime) {
        return new Tasklet() {
            @Override
            public Result execute() {
                TaskResult result = tracker.getTaskResult(previousTaskId);
                // The previous task must already have a recorded result when this runs; if it does
                // not, checkNotNull throws NullPointerException and the post tasks are never
                // queued.
                Preconditions.checkNotNull(result, "Previous task needs to have a result");
                // When the plan is triggered, the post tasks receive the id of the task started by
                // the plan rather than the original backup's id.
                postTasks.queue(getTaskId(result));
                return new Result(false, false, new ContingencyPlanSuccess(), Collections.emptyList());
            }

            private String getTaskId(TaskResult result) {
                if (plan.condition(result)) {
                    LOGGER.debug("Contingency plan triggered");
                    // queue() is called only after condition() returned true, so a plan's queue()
                    // never runs for results it rejects.
                    return plan.queue();
                }
                return previousTaskId;
            }

            @Override
            public TaskStatusValue getStatus() {
                return new ContingencyPlanProgress();
            }
        };
    }

    public interface ContingencyPlan {
        /**
         * Receives the result of the task named by previousTaskId and returns true when the plan
         * should be triggered.
         */
        boolean condition(TaskResult previousBackupResult);

        /**
         * Starts the plan's follow-up work and returns its task id, which is then passed to
         * PostTasks.queue.
         */
        String queue();
    }

    public interface PostTasks {
        void queue(String previousTaskId);
    }
}
