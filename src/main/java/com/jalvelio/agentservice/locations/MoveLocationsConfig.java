/*
 * Spring configuration that component-scans this package, which registers
 * MoveLocationsTaskFactoryImpl, and imports LocationsConfig.
 */
package com.jalvelio.agentservice.locations;

import com.jalvelio.service.locations.LocationsConfig;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@ComponentScan
@Import(LocationsConfig.class)
public class MoveLocationsConfig {
}
