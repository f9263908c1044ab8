/*
 * Spring configuration that scans this package for components and imports the throttle mapper
 * configuration.
 */
package com.jalvelio.service.throttle;

import com.jalvelio.mapper.throttle.ThrottleMapperConfig;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@ComponentScan
@Import(ThrottleMapperConfig.class)
public class ThrottleConfig {
}
