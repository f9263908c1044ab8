package com.jalvelio.ui.options;

import com.jalvelio.ui.logging.LogDeletionProgressPage;
import com.jalvelio.ui.schedule.UiScheduleConfig;
import com.jalvelio.ui.throttle.UiThrottleConfig;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Registers the components of the options dialog, its pages and the controllers they view (the
 * schedule, the throttle schedule, log deletion).
 */
@Configuration
@ComponentScan(basePackageClasses = {OptionsConfig.class, LogDeletionProgressPage.class})
@Import({UiScheduleConfig.class, UiThrottleConfig.class})
public class OptionsConfig {
}
