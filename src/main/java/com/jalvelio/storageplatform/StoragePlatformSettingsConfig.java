package com.jalvelio.storageplatform;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the storage platform settings beans of this package.
 */
@Configuration
@ComponentScan
public class StoragePlatformSettingsConfig {
}
