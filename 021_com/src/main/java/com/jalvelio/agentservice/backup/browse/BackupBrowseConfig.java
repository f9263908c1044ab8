package com.jalvelio.agentservice.backup.browse;

import com.jalvelio.agentservice.backup.browse.files.BackupFilesConfig;
import com.jalvelio.agentservice.backup.browse.prep.RestoreSourcePreparationConfig;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Groups the file listing and restore source preparation configurations under one import.
 */
@Configuration
@Import({BackupFilesConfig.class ,RestoreSourcePreparationConfig.class })
public class BackupBrowseConfig {
}
