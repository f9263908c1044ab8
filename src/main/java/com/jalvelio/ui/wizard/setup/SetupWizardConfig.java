/*
 * Spring configuration that registers this package's components by scanning it and also imports
 * the schedule UI configuration.
 */
package com.jalvelio.ui.wizard.setup;

import com.jalvelio.ui.schedule.UiScheduleConfig;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@ComponentScan
@Import({UiScheduleConfig.class})
public class SetupWizardConfig {

}
