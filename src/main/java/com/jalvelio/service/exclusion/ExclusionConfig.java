package com.jalvelio.service.exclusion;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the exclusion beans of this package.
 */
@Configuration
@ComponentScan
public class ExclusionConfig {
}
