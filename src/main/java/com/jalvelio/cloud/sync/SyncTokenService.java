package com.jalvelio.cloud.sync;

import com.jalvelio.settings.SettingStore;
import com.jalvelio.settings.StringSetting;

import java.util.Optional;

/**
 * Keeps the sync token of the last online backup in the settings, so the platform can tell whether
 * the account was backed up from elsewhere since.
 */
public class SyncTokenService {
    static final StringSetting LAST_ONLINE_BACKUP_SYNC_TOKEN = new StringSetting("last.online.backup.sync.token", "");

    public Optional<String> getToken(SettingStore settingStore) {
        String token = LAST_ONLINE_BACKUP_SYNC_TOKEN.getValue(settingStore);
        return token.isEmpty() ? Optional.empty() : Optional.of(token);
    }

    public void setToken(SettingStore settingStore, String token) {
        LAST_ONLINE_BACKUP_SYNC_TOKEN.setValue(settingStore, token);
    }
}
