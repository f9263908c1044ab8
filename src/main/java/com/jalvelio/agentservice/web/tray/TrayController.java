/*
 * Serves the tray's read-only endpoints under /tray. One aggregate GET returns everything in a
 * TrayDto, and four narrower GETs each return a single part; all of them delegate to
 * TrayControllerService. The narrow endpoints answer 204 No Content when the service has nothing
 * to report, meaning a null result or, for failed tasks, an empty list. Otherwise they answer 200
 * with the body.
 */
package com.jalvelio.agentservice.web.tray;

import com.jalvelio.dto.tray.GuiSettingsDto;
import com.jalvelio.dto.tray.NotificationDto;
import com.jalvelio.dto.tray.TrayDto;
import com.jalvelio.dto.tray.TrayTaskDto;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/tray")
public class TrayController {

    private static final Logger LOGGER = LoggerFactory.getLogger(TrayController.class);

    private final TrayControllerService service;

    @Autowired
    public TrayController(TrayControllerService service) {
        this.service = service;
    }

    @GetMapping
    private ResponseEntity<TrayDto> getTrayDto() {
        LOGGER.trace("Received GET TrayDto request");
        // The aggregate is always 200, even when parts inside it are null; those parts go into the
        // DTO as they are.
        return ResponseEntity.ok(service.getTrayDto());
    }

    @GetMapping("/notification")
    private ResponseEntity<NotificationDto> getNotification() {
        LOGGER.debug("Received GET Notification request");
        NotificationDto notification = service.getNotification();
        if (notification == null) {
            return ResponseEntity.noContent().build();
        }
        return ResponseEntity.ok(notification);
    }

    @GetMapping("/activeTask")
    private ResponseEntity<TrayTaskDto> getActiveTask() {
        LOGGER.debug("Received GET activeTask request");
        TrayTaskDto activeTask = service.getActiveTask();
        if (activeTask == null) {
            return ResponseEntity.noContent().build();
        }
        return ResponseEntity.ok(activeTask);
    }

    @GetMapping("/failedTasks")
    private ResponseEntity<List<TrayTaskDto>> getFailedTasks() {
        LOGGER.debug("Received GET failedTasks request");
        List<TrayTaskDto> failedTasks = service.getFailedTasks();
        // Only emptiness is checked here, which works because the service returns either a
        // one-element list or an empty list, never null.
        if (failedTasks.isEmpty()) {
            return ResponseEntity.noContent().build();
        }
        return ResponseEntity.ok(failedTasks);
    }

    @GetMapping("/guiSettings")
    private ResponseEntity<GuiSettingsDto> getGuiSettings() {
        LOGGER.debug("Received GET guiSettings request");
        GuiSettingsDto guiSettings = service.getGuiSettings();
        if (guiSettings == null) {
            return ResponseEntity.noContent().build();
        }
        return ResponseEntity.ok(guiSettings);
    }

}
