/*
 * Spring configuration that scans this package for the legacy location components and imports
 * LocationsConfig alongside them.
 */
package com.jalvelio.agentservice.locations;

import com.jalvelio.service.locations.LocationsConfig;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@ComponentScan
@Import({LocationsConfig.class})
public class LegacyLocationsConfig {
}
