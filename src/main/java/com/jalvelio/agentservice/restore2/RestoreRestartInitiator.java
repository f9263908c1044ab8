/*
 * Lets the restore service start a machine restart. It builds a restart task for the given message
 * key, hands it to the task executor, and reports whether the executor accepted it.
 */
package com.jalvelio.agentservice.restore2;

import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentservice.restart.RestartTask;
import com.jalvelio.agentservice.restart.RestartTaskFactory;
import com.jalvelio.service.restore.RestoreRestartService;
import com.google.common.base.Strings;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RestoreRestartInitiator implements RestoreRestartService.RestartInitiator {
    private final RestartTaskFactory restartTaskFactory;
    private final TaskExecutor executor;

    @Autowired
    public RestoreRestartInitiator(RestartTaskFactory restartTaskFactory, TaskExecutor executor) {
        this.restartTaskFactory = restartTaskFactory;
        this.executor = executor;
    }

    @Override
    public boolean initiate(String messageKey) {
        RestartTask task = restartTaskFactory.createTask(messageKey);
        // The executor's returned string decides the result: null or empty gives false, and any
        // other value gives true. The restart itself happens later, when the task runs.
        return !Strings.isNullOrEmpty(executor.executeTask(task));
    }
}
