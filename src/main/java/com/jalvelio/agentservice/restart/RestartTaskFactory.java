/*
 * Builds restart tasks on demand. Each call to createTask wraps a one-step tasklet in a
 * RestartTask. When that tasklet executes, it reads the grace period from the settings, formats
 * the user-facing message from the given key, and asks the restart service to restart. The grace
 * period is read at execution time, not when the task is created.
 */
package com.jalvelio.agentservice.restart;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.RestartProgress;
import com.jalvelio.dto.tasks.RestartSuccess;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.service.tasks.SimpleTaskBuilderFactory;
import com.jalvelio.service.tasks.Tasklet;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.RestartGracePeriodSetting;
import com.talrotro.restart.RestartService;
import com.talrotro.telemetry.TelemetrySessionProvider;

import java.time.Instant;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RestartTaskFactory {
    private final StringResource strRes;
    private final SimpleTaskBuilderFactory taskBuilderFactory;
    private final RestartService restartService;
    private final RestartGracePeriodSetting restartGracePeriodSetting;
    private final SettingStore settingStore;
    private final TelemetrySessionProvider telemetrySessionProvider;

    @Autowired
    public RestartTaskFactory(TelemetrySessionProvider telemetrySessionProvider,
                              StringResource strRes,
                              SimpleTaskBuilderFactory taskBuilderFactory,
                              RestartService restartService,
                              RestartGracePeriodSetting restartGracePeriodSetting,
                              SettingStore settingStore) {
        this.telemetrySessionProvider = telemetrySessionProvider;
        this.strRes = strRes;
        this.taskBuilderFactory = taskBuilderFactory;
        this.restartService = restartService;
        this.restartGracePeriodSetting = restartGracePeriodSetting;
        this.settingStore = settingStore;
    }

    /**
     * The messageKey is only resolved when the tasklet executes, so an unknown key surfaces at run
     * time rather than here.
     */
    public RestartTask createTask(String messageKey) {
        // A fresh token is made for every task and attached to the builder below, so cancelling
        // one restart task does not affect another.
        CancellationToken cancellationToken = new CancellationToken();
        Tasklet.Factory taskletFactory = new Tasklet.Factory() {
            @Override
            public String getTaskName() {
                return "Restart";
            }

            @Override
            public Tasklet create(Instant startTime) {
                return new Tasklet() {
                    @Override
                    public Tasklet.Result execute() {
                        // The setting holds milliseconds and toSeconds truncates, so 90000 becomes
                        // 90 and 1500 becomes 1.
                        int gracePeriodInSeconds = (int) TimeUnit.MILLISECONDS.toSeconds(
                                restartGracePeriodSetting.getValue(settingStore));
                        // The same seconds value is used both to format the message and as the
                        // delay passed to the restart service, so the text always matches the
                        // actual wait.
                        restartService.restart(strRes.format(messageKey, gracePeriodInSeconds), gracePeriodInSeconds);
                        // Returns a success result with an empty list as soon as the restart
                        // request has been handed off.
                        return new Tasklet.Result(false, false, new RestartSuccess(), Collections.emptyList());
                    }

                    @Override
                    public TaskStatusValue getStatus() {
                        // Progress reporting is a fixed RestartProgress value; it carries no count
                        // or percentage.
                        return new RestartProgress();
                    }
                };
            }
        };
        // The telemetry session is fetched per task rather than cached in the factory.
        return new RestartTask(telemetrySessionProvider.get(),
                taskBuilderFactory.builder(taskletFactory).withCancellationToken(cancellationToken));
    }
}
