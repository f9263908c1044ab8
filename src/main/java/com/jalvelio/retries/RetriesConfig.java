package com.jalvelio.retries;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Component scanning here registers the retries package's components.
 */
@Configuration
@ComponentScan
public class RetriesConfig {
}
