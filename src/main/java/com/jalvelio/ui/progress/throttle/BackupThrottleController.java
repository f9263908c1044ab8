package com.jalvelio.ui.progress.throttle;

import com.jalvelio.dto.throttle.Throttle;
import com.jalvelio.dto.throttle.ThrottleMode;
import com.jalvelio.dto.throttle.ThrottleRequest;
import com.jalvelio.ui.rest.RestEndPoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * Joins a ThrottleUi to the throttle of the running backup task through the service's
 * /backups/tasks/{id}/throttle.
 */
public class BackupThrottleController implements ThrottleUi.Controller {
    private static final Logger LOGGER = LoggerFactory.getLogger(BackupThrottleController.class);

    private final RestTemplate restTemplate;
    private final RestEndPoint restEndPoint;
    private final ThrottleUi ui;
    private String taskId;

    public BackupThrottleController(RestTemplate restTemplate, RestEndPoint restEndPoint, ThrottleUi ui) {
        this.restTemplate = restTemplate;
        this.restEndPoint = restEndPoint;
        this.ui = ui;
        ui.setController(this);
    }

    /**
     * The running backup task whose throttle the panel changes; null once it has ended, which hides the panel.
     */
    public void setTaskId(String taskId) {
        this.taskId = taskId;
        if (taskId == null) {
            ui.hide();
        }
    }

    /**
     * Reads the task's throttle into the panel, its mode selected, and shows it. A profiled throttle can't be
     * changed from here.
     */
    public void show() {
        if (taskId == null) {
            return;
        }
        try {
            Throttle throttle = restTemplate.getForObject(uri(), Throttle.class, taskId);
            if (throttle == null || throttle.getMode() == ThrottleMode.PROFILED) {
                return;
            }
            ui.reset();
            throttle.getMinimumSpeed().ifPresent(ui::setMinimumSpeed);
            throttle.getTimetableSpeed().ifPresent(speed -> {
                if (speed >= 0) {
                    ui.updateTimetableSpeed(speed);
                }
            });
            throttle.getOverrideSpeed().ifPresent(speed -> {
                if (speed >= 0) {
                    ui.setSpeed(speed);
                }
            });
            // an override of -1 is the unlimited one
            if (throttle.getMode() == ThrottleMode.OVERRIDE) {
                ui.select(throttle.getOverrideSpeed().orElse(-1) < 0
                        ? ThrottleUi.ThrottleCommand.UNLIMITED : ThrottleUi.ThrottleCommand.CHANGE);
            }
            ui.show();
        } catch (RestClientException e) {
            LOGGER.warn("Could not read the throttle of " + taskId, e);
        }
    }

    @Override
    public void setThrottle(ThrottleUi.ThrottleSetting setting) {
        // REMOVE drops the override so the timetable applies again; UNLIMITED sends -1.
        ThrottleRequest request = setting.getCommand() == ThrottleUi.ThrottleCommand.REMOVE
                ? new ThrottleRequest(ThrottleMode.TIMETABLE, 0)
                : new ThrottleRequest(ThrottleMode.OVERRIDE, setting.getValue());
        boolean success = false;
        try {
            restTemplate.put(uri(), request, taskId);
            success = true;
        } catch (RestClientException e) {
            LOGGER.warn("Could not set the throttle of " + taskId, e);
        }
        ui.throttleUpdated(success);
    }

    private String uri() {
        return restEndPoint.getBaseUri() + "/backups/tasks/{id}/throttle";
    }
}
