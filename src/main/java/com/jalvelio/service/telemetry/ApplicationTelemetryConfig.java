package com.jalvelio.service.telemetry;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the telemetry beans of this package, such as the web request interceptor.
 */
@Configuration
@ComponentScan
public class ApplicationTelemetryConfig {
}
