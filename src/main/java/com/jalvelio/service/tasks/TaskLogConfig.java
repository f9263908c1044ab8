package com.jalvelio.service.tasks;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the task beans of this package: the task builder factory and the header logger.
 */
@Configuration
@ComponentScan
public class TaskLogConfig {
}
