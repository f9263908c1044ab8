/*
 * Registers this package's components by scanning it, and supplies a backup setup event callback
 * that forwards each event to the tasks controller's activate method.
 */
package com.jalvelio.ui.backup.setup;

import com.jalvelio.ui.tasks.TasksController;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Spring context setup for this package
 *
 */
@Configuration
@ComponentScan
public class BackupSetupConfig {
    @Bean
    BackupSetupEventCallback backupSetupEventCallback(TasksController tasksController) {
        return tasksController::activate;
    }
}
