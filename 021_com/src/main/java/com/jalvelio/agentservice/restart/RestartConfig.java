package com.jalvelio.agentservice.restart;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Component scanning here registers the restart package's components, including
 * RestartTaskFactory.
 */
@Configuration
@ComponentScan
public class RestartConfig {
}
