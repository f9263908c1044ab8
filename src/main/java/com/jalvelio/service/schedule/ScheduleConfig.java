package com.jalvelio.service.schedule;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the schedule service of this package.
 */
@Configuration
@ComponentScan
public class ScheduleConfig {
}
