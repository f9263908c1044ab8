/*
 * Builds a BackupImportRedirector from a JSON string and a setting store.
 */
package com.jalvelio.agentservice.backup2;

import com.jalvelio.settings.SettingStore;

interface BackupImportRedirectorFactory {
    BackupImportRedirector getRedirector(String json, SettingStore ss);
}
