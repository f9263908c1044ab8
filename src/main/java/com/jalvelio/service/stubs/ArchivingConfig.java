package com.jalvelio.service.stubs;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the archiving beans of this package.
 */
@Configuration
@ComponentScan
public class ArchivingConfig {
}
