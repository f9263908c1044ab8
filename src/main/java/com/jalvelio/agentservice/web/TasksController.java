/*
 * Exposes tracked tasks under /tasks. Listing, per-task status, result and paged log messages are
 * read from the TaskTracker, while cancellation goes through the TaskProcessor. Task ids are the
 * ones returned by task-starting endpoints through TaskUtil, whose Location header points at
 * /tasks/{id}.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.agentservice.tasks.TaskProcessor;
import com.jalvelio.agentservice.tasks.TaskTracker;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.dto.tasks.TaskLogLevel;
import com.jalvelio.dto.tasks.TaskLogPage;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.tasks.TaskStatus;
import com.jalvelio.dto.tasks.TaskStatusList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/tasks")
public class TasksController
{
    private static final Logger LOGGER = LoggerFactory.getLogger(TasksController.class);

    private final TaskTracker tracker;
    private final TaskProcessor taskProcessor;

    @Autowired
    public TasksController(final TaskTracker tracker,final TaskProcessor taskProcessor)
    {
        this.tracker = tracker;
        this.taskProcessor = taskProcessor;
    }

    @RequestMapping(method = RequestMethod.GET)
    public TaskStatusList listTasks()
    {
        return tracker.getTaskStatusList();
    }

    @RequestMapping(method = RequestMethod.GET, value = "/{taskId}/result")
    public TaskResult getTaskResult(@PathVariable final String taskId)
    {
        // The tracker's result is returned as is; unlike status, a missing id is not turned into a
        // 404 here.
        return tracker.getTaskResult(taskId);
    }

    /**
     * Both /{taskId} and /{taskId}/status map here, so the Location built by TaskUtil resolves
     * directly to this status.
     */
    @RequestMapping(method = RequestMethod.GET, value = {"/{taskId}", "/{taskId}/status"})
    public ResponseEntity<TaskStatus> getTaskStatus(@PathVariable final String taskId)
    {
        final TaskStatus status = tracker.getTaskStatus(taskId);

        // An unknown id gives a null status from the tracker, which is reported as 404 with no
        // body.
        if(status == null)
        {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }

        return new ResponseEntity<>(status, HttpStatus.OK);
    }

    @RequestMapping(method = RequestMethod.GET, value = "/{taskId}/logs")
    public TaskLogPage getTaskLogMessages(@PathVariable final String taskId,
                                          @RequestParam(value = "level", defaultValue = "INFO") final TaskLogLevel level,
                                          @RequestParam(value = "from", defaultValue = "0") final int from,
                                          @RequestParam(value = "limit", defaultValue = "0") final int limit)
    {
        // A limit of zero or below, including the default, means no limit: limit=0 passes
        // Integer.MAX_VALUE, while limit=20 passes 20. The level defaults to INFO and from
        // defaults to 0.
        return tracker.getTaskLogPage(taskId, level, from, limit <= 0 ? Integer.MAX_VALUE : limit);
    }
    
    @RequestMapping(method = RequestMethod.POST, value = "/{taskId}/cancel")
    public String cancelTask(@PathVariable final String taskId)
    {
        try
        {
            // An empty id returns an empty string without reaching the processor.
            if(taskId == null || taskId.length()== 0)
            {
                return "";
            }
            return taskProcessor.cancelTask(CancellationSource.USER, taskId);
        }
        catch (final Exception e)
        {
            // A failure during cancellation is logged and reported as this text with a normal 200
            // status, so callers must inspect the body rather than the status.
            LOGGER.error("Error cancelling task.", e);
            return "Error cancelling task";
        }
    }
}
