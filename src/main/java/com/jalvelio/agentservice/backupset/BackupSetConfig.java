package com.jalvelio.agentservice.backupset;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Component scanning here registers the backupset package's components. BackupSetIO and
 * BackupSetServiceImpl are built by MainApplicationContext.
 */
@Configuration
@ComponentScan
public class BackupSetConfig {
}
