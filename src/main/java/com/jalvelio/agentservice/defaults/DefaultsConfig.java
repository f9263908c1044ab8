package com.jalvelio.agentservice.defaults;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration for the classes in this package.
 */
@Configuration
@ComponentScan
public class DefaultsConfig {
}
