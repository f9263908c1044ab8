package com.jalvelio.service.tasks;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the task beans of this package: the task builder factory, the header logger and the
 * factory of log-less configurations.
 */
@Configuration
@ComponentScan
public class TaskLogConfig {
}
