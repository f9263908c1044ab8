/*
 * Spring configuration that scans this package for its components, such as the backup wizard
 * action, service and model factory, and imports UiScheduleConfig.
 */
package com.jalvelio.ui.wizard.backup;

import com.jalvelio.ui.schedule.UiScheduleConfig;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@ComponentScan
@Import({UiScheduleConfig.class})
public class BackupWizardConfig {
}
