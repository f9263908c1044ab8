/*
 * Spring configuration that scans this package, so the @Component setting accessors become beans.
 */
package com.jalvelio.ui.settings;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class UiSettingsConfig {
}
