package com.jalvelio.mapper.throttle;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the mappers between throttle schedules and their transfer models.
 */
@Configuration
@ComponentScan
public class ThrottleMapperConfig {
}
