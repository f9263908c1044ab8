package com.jalvelio.service.backup;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Registers the backup beans of this package.
 */
@Configuration
@ComponentScan
public class BackupConfig {
}
