/*
 * Spring configuration that registers the annotated beans found by scanning this class's package.
 */
package com.jalvelio.agentservice.service;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class ServiceConfig {
}
