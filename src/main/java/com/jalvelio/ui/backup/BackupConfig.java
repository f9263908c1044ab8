/*
 * Spring configuration that registers components in this package by scanning, and pulls in the
 * backup setup and Capita configurations.
 */
package com.jalvelio.ui.backup;

import com.jalvelio.ui.backup.setup.BackupSetupConfig;
import com.jalvelio.ui.capita.CapitaConfig;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@ComponentScan
@Import({BackupSetupConfig.class, CapitaConfig.class})
public class BackupConfig {

}
