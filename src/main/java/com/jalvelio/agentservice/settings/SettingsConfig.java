/*
 * Spring configuration that component-scans this package for beans.
 */
package com.jalvelio.agentservice.settings;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class SettingsConfig {
}
