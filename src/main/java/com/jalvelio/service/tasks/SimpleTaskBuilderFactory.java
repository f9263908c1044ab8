package com.jalvelio.service.tasks;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueCollector;
import com.jalvelio.messages.TaskEventId;
import com.jalvelio.messages.TaskInvocationType;
import com.jalvelio.messages.TaskLevelId;
import com.jalvelio.messages.TaskMessenger;
import com.google.common.base.Preconditions;

import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Builds the simple tasks of the service (cleanup, restart, update checks and the like) around a
 * tasklet factory. Each builder takes a new log configuration, so it serves one task.
 */
@Component
public class SimpleTaskBuilderFactory {

    /**
     * Simple tasks send no task messages: their outcome is read from the task status and log.
     */
    private static final SimpleTask.MessengerFactory NO_MESSENGER = startTime -> new TaskMessenger() {
        @Override
        public void setAccountInfo(String key, String value) {
            // no messages for simple tasks
        }

        @Override
        public void setMessage(TaskLevelId level, TaskEventId taskEventId, String message, String... args) {
            // no messages for simple tasks
        }

        @Override
        public void close() {
            // nothing was opened
        }
    };

    /**
     * Simple tasks may start at any time, so they never wait for a time slice.
     */
    private static final TaskTimeResolutionControl NO_TIME_RESOLUTION = () -> {
    };

    private final StringResource strRes;
    private final TaskLogConfigurationFactory taskLogConfigurationFactory;
    private final TaskInfoLogger taskInfoLogger;

    @Autowired
    public SimpleTaskBuilderFactory(StringResource strRes,
                                    TaskLogConfigurationFactory taskLogConfigurationFactory,
                                    TaskInfoLogger taskInfoLogger) {
        this.strRes = strRes;
        this.taskLogConfigurationFactory = taskLogConfigurationFactory;
        this.taskInfoLogger = taskInfoLogger;
    }

    public Builder builder(Tasklet.Factory taskletFactory) {
        return new Builder(Preconditions.checkNotNull(taskletFactory, "taskletFactory"));
    }

    /**
     * Without further settings a task runs as a manual one, with its own cancellation token and
     * no status text.
     */
    public class Builder {
        private final Tasklet.Factory taskletFactory;
        private final TaskLogConfiguration taskLogConfiguration;
        private CancellationToken cancellationToken = new CancellationToken();
        private Supplier<String> statusText = () -> null;
        private TaskInvocationType invocationType = TaskInvocationType.MANUAL;

        private Builder(Tasklet.Factory taskletFactory) {
            this.taskletFactory = taskletFactory;
            this.taskLogConfiguration = taskLogConfigurationFactory.create();
        }

        public Builder withCancellationToken(CancellationToken cancellationToken) {
            this.cancellationToken = Preconditions.checkNotNull(cancellationToken, "cancellationToken");
            return this;
        }

        public Builder withStatusText(Supplier<String> statusText) {
            this.statusText = Preconditions.checkNotNull(statusText, "statusText");
            return this;
        }

        public Builder withTaskInvocationType(TaskInvocationType invocationType) {
            this.invocationType = Preconditions.checkNotNull(invocationType, "invocationType");
            return this;
        }

        public CancellationToken getCancellationToken() {
            return cancellationToken;
        }

        public TaskLogConfiguration getTaskLogConfiguration() {
            return taskLogConfiguration;
        }

        public Task create() {
            return new SimpleTask(strRes, cancellationToken, new IssueCollector(), statusText,
                    taskLogConfiguration, taskInfoLogger, NO_MESSENGER, invocationType, taskletFactory,
                    NO_TIME_RESOLUTION, new SimpleTaskAnalysisTelemetryMessenger.NoOpTaskAnalysisTelemetryMessenger());
        }
    }
}
