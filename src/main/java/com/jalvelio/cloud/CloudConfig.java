package com.jalvelio.cloud;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the storage platform client's components (request manager, session creator, URL and
 * version providers) and the configurations of its subpackages.
 */
@Configuration
@ComponentScan
public class CloudConfig {
}
