package com.jalvelio.cleanup;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Component scanning here registers the cleanup package's components: CleanupTaskFactory, the
 * tasklet service and the extra cleanup services.
 */
@Configuration
@ComponentScan
public class CleanupConfig {
}
