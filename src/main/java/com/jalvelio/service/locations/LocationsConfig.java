package com.jalvelio.service.locations;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the location beans of this package: the config folder and the folders and files
 * resolved from it and from the settings.
 */
@Configuration
@ComponentScan
public class LocationsConfig {
}
