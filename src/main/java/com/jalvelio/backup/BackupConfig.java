package com.jalvelio.backup;

import org.springframework.context.annotation.Configuration;

/**
 * Beans of the backup engine that no other configuration declares.
 */
@Configuration
public class BackupConfig {
}
