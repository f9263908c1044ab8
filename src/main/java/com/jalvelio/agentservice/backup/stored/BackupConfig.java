/*
 * Spring configuration that component-scans this package so its backup beans are registered.
 */
package com.jalvelio.agentservice.backup.stored;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class BackupConfig {
}
