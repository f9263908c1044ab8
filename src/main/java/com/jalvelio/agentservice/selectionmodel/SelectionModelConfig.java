/*
 * Spring configuration that component-scans this package, picking up beans such as the profile
 * configurator factory.
 */
package com.jalvelio.agentservice.selectionmodel;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@ComponentScan
@Configuration
public class SelectionModelConfig {

}
