/*
 * Registers the components in this package and its subpackages through Spring component scanning.
 */
package com.jalvelio.agentservice.services;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class ServicesConfig {
}
