package com.jalvelio.service.local;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the local files feature beans of this package.
 */
@Configuration
@ComponentScan
public class LocalFeatureConfig {
}
