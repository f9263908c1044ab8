/*
 * Spring component that builds one LogDeletionProgressController per view from its injected
 * collaborators. It registers each controller with TasksController under the name LogCleanupTask.
 * The RestTaskProgressEventsController serves as each controller's task events source. The same
 * TasksController instance is both handed to the controller, which activates queued ids, and used
 * here for registration.
 */
package com.jalvelio.ui.logging;

import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.progress.RestTaskProgressEventsController;
import com.jalvelio.ui.rest.RestEndPoint;
import com.jalvelio.ui.tasks.TasksController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
public class LogDeletionProgressControllerFactory {

    private final TasksController taskController;
    private final RestTaskProgressEventsController restTaskProgressEventsController;
    private final AsyncRequestService asyncRequestService;
    private final RestTemplate restTemplate;
    private final RestEndPoint restEndPoint;

    @Autowired
    public LogDeletionProgressControllerFactory(TasksController taskController,
                                                RestTaskProgressEventsController restTaskProgressEventsController,
                                                AsyncRequestService asyncRequestService,
                                                RestTemplate restTemplate,
                                                RestEndPoint restEndPoint
    ) {
        this.taskController = taskController;
        this.restTaskProgressEventsController = restTaskProgressEventsController;
        this.asyncRequestService = asyncRequestService;
        this.restTemplate = restTemplate;
        this.restEndPoint = restEndPoint;
    }

    /**
     * Every call builds and registers a new controller, so calling it twice registers two
     * controllers for the same task name.
     */
    public LogDeletionProgressController create(LogDeletionProgressView logDeletionProgressView) {
        LogDeletionProgressController logDeletionProgressController =
                new LogDeletionProgressController(logDeletionProgressView, taskController,
                        restTaskProgressEventsController, asyncRequestService, restTemplate, restEndPoint);
        boolean suppressTaskEvents = false;
        taskController.register("LogCleanupTask",
                logDeletionProgressController, suppressTaskEvents);
        return logDeletionProgressController;
    }
}
