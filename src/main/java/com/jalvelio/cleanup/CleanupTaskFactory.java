/*
 * Spring component that builds CleanupTask instances. Each createTask call gets a new tasklet
 * context from CleanupTaskletService and a telemetry session. It then configures a task builder
 * with the tasklet factory, the context's cancellation token, a status-text supplier and the
 * invocation type. The context connects the running tasklets to the task wrapper.
 */
package com.jalvelio.cleanup;

import com.jalvelio.messages.TaskInvocationType;
import com.jalvelio.service.tasks.SimpleTaskBuilderFactory;
import com.talrotro.telemetry.TelemetrySession;
import com.talrotro.telemetry.TelemetrySessionProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CleanupTaskFactory {

    private final TelemetrySessionProvider telemetrySessionProvider;
    private final SimpleTaskBuilderFactory taskBuilderFactory;
    private final CleanupTaskletService taskletService;

    @Autowired
    public CleanupTaskFactory(
            TelemetrySessionProvider telemetrySessionProvider,
            SimpleTaskBuilderFactory taskBuilderFactory,
            CleanupTaskletService taskletService) {

        this.telemetrySessionProvider = telemetrySessionProvider;
        this.taskBuilderFactory = taskBuilderFactory;
        this.taskletService = taskletService;
    }

    public CleanupTask createTask(TaskInvocationType invocationType) {
        // A new context is made for each task, so cancellation and status text are never shared
        // between tasks.
        CleanupTaskletContext context = taskletService.createContext();
        TelemetrySession telemetrySession = telemetrySessionProvider.get();
        // The same telemetry session goes to both the task and the tasklet factory.
        // getStatusText() is evaluated once, here. The bound ::get then reads that holder's
        // current value each time the task asks for its status.
        return new CleanupTask(telemetrySession,
                taskBuilderFactory.builder(taskletService.createFactory(context, telemetrySession))
                        .withCancellationToken(context.getCancellationToken())
                        .withStatusText(context.getStatusText()::get)
                        .withTaskInvocationType(invocationType));
    }
}
