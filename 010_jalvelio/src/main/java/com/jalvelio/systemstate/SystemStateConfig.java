package com.jalvelio.systemstate;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the system state beans: the cleanup of this package and the restore services of the
 * service's system state package.
 */
@Configuration
@ComponentScan(basePackages = {"com.jalvelio.systemstate", "com.jalvelio.service.systemstate"})
public class SystemStateConfig {
}
