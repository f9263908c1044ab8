/*
 * Spring configuration that registers the components found by scanning this class's package.
 */
package com.jalvelio.ui.backup.progress;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan
public class BackupProgressConfig {
}
