/*
 * An immutable snapshot of the tray's data: the version, the current notification, the active
 * task, the failed tasks and the GUI settings. Jackson builds it through the annotated
 * constructor.
 */
package com.jalvelio.dto.tray;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Everything the tray icon polls for.
 */
public class TrayDto {
    private final String version;
    private final NotificationDto notification;
    private final TrayTaskDto activeTask;
    private final List<TrayTaskDto> failedTasks;
    private final GuiSettingsDto guiSettings;

    /**
     * A property missing from the JSON arrives as null here by Jackson's default, so activeTask or
     * notification may be null.
     */
    @JsonCreator
    public TrayDto(@JsonProperty("version") String version,
                   @JsonProperty("notification") NotificationDto notification,
                   @JsonProperty("activeTask") TrayTaskDto activeTask,
                   @JsonProperty("failedTasks") List<TrayTaskDto> failedTasks,
                   @JsonProperty("guiSettings") GuiSettingsDto guiSettings) {
        this.version = version;
        this.notification = notification;
        this.activeTask = activeTask;
        // Stores the caller's list itself; later changes to that list show through getFailedTasks.
        this.failedTasks = failedTasks;
        this.guiSettings = guiSettings;
    }

    public String getVersion() {
        return version;
    }

    public NotificationDto getNotification() {
        return notification;
    }

    public TrayTaskDto getActiveTask() {
        return activeTask;
    }

    public List<TrayTaskDto> getFailedTasks() {
        return failedTasks;
    }

    public GuiSettingsDto getGuiSettings() {
        return guiSettings;
    }
}
