package com.jalvelio.service.cbtvss;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the beans of the VSS change block tracking feature in this package.
 */
@Configuration
@ComponentScan
public class CbtVssConfig {
}
