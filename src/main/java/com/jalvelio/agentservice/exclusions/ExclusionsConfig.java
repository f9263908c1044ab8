/*
 * Spring configuration that component-scans this package and its subpackages, so their beans are
 * registered.
 */
package com.jalvelio.agentservice.exclusions;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class ExclusionsConfig {
}
