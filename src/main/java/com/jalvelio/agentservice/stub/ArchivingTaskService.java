/*
 * Entry point for an archiving run: the factory builds the task, TaskExecutor receives it and
 * returns an id, and a scan-analysis task for archives is queued afterwards.
 */
package com.jalvelio.agentservice.stub;

import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentservice.analysis.ScanAnalysisTaskService;
import com.jalvelio.dto.stubs.ArchivingTaskOptionsModel;
import com.jalvelio.messages.TaskInvocationType;
import com.jalvelio.service.insight.models.ScanAnalysisTaskRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ArchivingTaskService {

    private final ArchivingTaskFactory taskFactory;
    private final TaskExecutor taskExecutor;
    private final ScanAnalysisTaskService scanAnalysisTaskService;

    @Autowired
    public ArchivingTaskService(ArchivingTaskFactory taskFactory, TaskExecutor taskExecutor,
            ScanAnalysisTaskService scanAnalysisTaskService) {
        this.taskFactory = taskFactory;
        this.taskExecutor = taskExecutor;
        this.scanAnalysisTaskService = scanAnalysisTaskService;
    }

    public String archive(TaskInvocationType invocationType, ArchivingTaskOptionsModel model) {
        ArchivingTask task = taskFactory.createTask(invocationType, model);
        String taskId = taskExecutor.executeTask(task);
        // Queued only after executeTask returns; if task creation or execution throws, no scan
        // task is queued and no id is returned.
        queuePostTasks();
        return taskId;
    }

    /**
     * Requests ScanAnalysisTaskRequest.ARCHIVE; nothing is done with the result of queueing it.
     */
    private void queuePostTasks() {
        scanAnalysisTaskService.queueScanTask(ScanAnalysisTaskRequest.ARCHIVE);
    }
}
