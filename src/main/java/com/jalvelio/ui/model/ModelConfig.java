/*
 * Spring configuration that registers the components found in this package and its subpackages.
 */
package com.jalvelio.ui.model;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class ModelConfig {
}
