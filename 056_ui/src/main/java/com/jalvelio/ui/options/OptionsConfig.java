package com.jalvelio.ui.options;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the components of the options dialog.
 */
@Configuration
@ComponentScan
public class OptionsConfig {
}
