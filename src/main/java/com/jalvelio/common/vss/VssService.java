/*
 * Makes a snapshot service for backup, with settings, or for size, each shaped by customizers.
 */
package com.jalvelio.common.vss;

import com.jalvelio.settings.SettingStore;

import java.util.List;

public interface VssService {
    VssBackupService snapForBackup(List<VssServiceCustomizer> customizers, SettingStore settingStore);
    VssSizeService snapForSize(List<VssServiceCustomizer> customizers);
}
