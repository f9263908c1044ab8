package com.jalvelio.service.speed;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the speed test beans of this package.
 */
@Configuration
@ComponentScan
public class SpeedTestConfig {
}
