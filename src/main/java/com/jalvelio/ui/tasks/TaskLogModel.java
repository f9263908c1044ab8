/*
 * Holds one list model of log entries that every attached JList shows. load fetches one page of a
 * task's log at the configured level and appends it to that model. Configure the level, the
 * clearing and the failure handler before calling load, because each request reads them as they
 * stand. A failed fetch leaves the entries unchanged.
 */
package com.jalvelio.ui.tasks;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.TaskLogEntry;
import com.jalvelio.dto.tasks.TaskLogLevel;
import com.jalvelio.dto.tasks.TaskLogPage;
import com.jalvelio.ui.AsyncRequestService;
import com.jalvelio.ui.rest.RestEndPoint;

import javax.swing.DefaultListModel;
import javax.swing.JList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

/**
 * A task's log, loaded from the service's /tasks/{taskId}/logs at a minimum level. The setters
 * return this so a model can be configured where it is created.
 */
public class TaskLogModel implements TaskLogViewerBuilder.Model {
    private static final Logger LOGGER = LoggerFactory.getLogger(TaskLogModel.class);

    private final StringResource strRes;
    private final RestTemplate restTemplate;
    private final RestEndPoint restEndPoint;
    private final AsyncRequestService asyncRequestService;
    /**
     * This is the one model every view shares, so later loads update each list that addView
     * attached.
     */
    private final DefaultListModel<TaskLogModelEntry> entries = new DefaultListModel<>();
    /**
     * Without setTaskLogLevel, the fetch asks for INFO.
     */
    private TaskLogLevel level = TaskLogLevel.INFO;
    /**
     * When this is off, each load appends, so loading twice shows the entries twice.
     */
    private boolean clearViewBeforeLoad;
    /**
     * By default a failed load does nothing beyond the error log line.
     */
    private Runnable loadingFailedHandler = () -> { };

    TaskLogModel(StringResource strRes, RestTemplate restTemplate, RestEndPoint restEndPoint, AsyncRequestService asyncRequestService) {
        this.strRes = strRes;
        this.restTemplate = restTemplate;
        this.restEndPoint = restEndPoint;
        this.asyncRequestService = asyncRequestService;
    }

    public TaskLogModel clearViewBeforeLoad() {
        this.clearViewBeforeLoad = true;
        return this;
    }

    public TaskLogModel setTaskLogLevel(TaskLogLevel level) {
        this.level = level;
        return this;
    }

    public TaskLogModel whenLoadingFailed(Runnable handler) {
        this.loadingFailedHandler = handler;
        return this;
    }

    /**
     * Fetches the log in the background; the entries are added and onLoaded runs on the event
     * dispatch thread. A failed fetch runs the loading-failed handler instead.
     */
    public void load(String taskId, Runnable onLoaded) {
        // RestTemplate expands the taskId and level placeholders, with the level written as its
        // string form.
        asyncRequestService.doRequestForObject(
                () -> restTemplate.getForObject(restEndPoint.getBaseUri() + "/tasks/{taskId}/logs?level={level}",
                        TaskLogPage.class, taskId, level),
                page -> {
                    // The clear happens only after a successful fetch, right before the new
                    // entries are added, so a failed load keeps what was shown.
                    if (clearViewBeforeLoad) {
                        entries.clear();
                    }
                    for (TaskLogEntry entry : page.getEntries()) {
                        entries.addElement(new TaskLogModelEntry(strRes, entry));
                    }
                    // This runs after every entry is in, so hasLogEntries is accurate inside
                    // onLoaded.
                    onLoaded.run();
                },
                ex -> {
                    LOGGER.error("Could not load the log of task {}", taskId, ex);
                    loadingFailedHandler.run();
                });
    }

    /**
     * Counts everything loaded so far, not just the last page.
     */
    public boolean hasLogEntries() {
        return !entries.isEmpty();
    }

    @Override
    public void addView(JList<TaskLogModelEntry> logList) {
        // The list uses the live model, so entries added later appear without another call.
        logList.setModel(entries);
    }
}
