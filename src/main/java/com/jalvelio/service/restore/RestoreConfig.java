package com.jalvelio.service.restore;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the restore beans of this package.
 */
@Configuration
@ComponentScan
public class RestoreConfig {
}
