package com.jalvelio.ui.capita;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Spring configuration class
 */
@Configuration
@ComponentScan
public class CapitaConfig {
}
