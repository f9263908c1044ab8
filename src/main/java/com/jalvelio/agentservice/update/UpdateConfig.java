/*
 * Spring configuration that component-scans this package, picking up the update factory and
 * service.
 */
package com.jalvelio.agentservice.update;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class UpdateConfig {
    public UpdateConfig() {}
}
