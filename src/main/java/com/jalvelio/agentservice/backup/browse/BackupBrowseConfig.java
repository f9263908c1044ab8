/*
 * Spring configuration that imports the file-listing, restore-source preparation and download
 * configurations, so loading this one class brings all three into the context.
 */
package com.jalvelio.agentservice.backup.browse;

import com.jalvelio.agentservice.backup.browse.download.BackupDownloadConfig;

import com.jalvelio.agentservice.backup.browse.files.BackupFilesConfig;
import com.jalvelio.agentservice.backup.browse.prep.RestoreSourcePreparationConfig;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({BackupFilesConfig.class ,RestoreSourcePreparationConfig.class, BackupDownloadConfig.class })
public class BackupBrowseConfig {
}
