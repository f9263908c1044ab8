package com.jalvelio.localcopy;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the local copy beans of this package.
 */
@Configuration
@ComponentScan
public class LocalCopyConfig {
}
