/*
 * Spring configuration that registers the annotated components found in this package and its
 * subpackages.
 */
package com.jalvelio.agentservice.backup.browse.download;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class BackupDownloadConfig {
}
