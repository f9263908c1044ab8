/*
 * Spring configuration that scans this package, registering components such as
 * ConnectedUiSchedule.
 */
package com.jalvelio.ui.schedule;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class UiScheduleConfig {
}
