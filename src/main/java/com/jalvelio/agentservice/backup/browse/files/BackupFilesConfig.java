/*
 * Spring configuration that component-scans its own package, registering the beans found there.
 */
package com.jalvelio.agentservice.backup.browse.files;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class BackupFilesConfig {
}
