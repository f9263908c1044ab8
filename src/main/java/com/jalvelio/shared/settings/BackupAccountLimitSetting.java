package com.jalvelio.shared.settings;

import com.jalvelio.settings.IntegerSetting;
import com.jalvelio.settings.SettingStore;

import org.springframework.stereotype.Component;

/**
 * Account space limit in megabytes; 0 means none.
 */
@Component
public class BackupAccountLimitSetting extends IntegerSetting {

    public static final String KEY = "backup.account.limit";

    public BackupAccountLimitSetting() {
        super(KEY, 0);
    }

    /**
     * Stores a limit given in bytes as whole megabytes; a null limit resets the setting.
     */
    public void setValueMB(SettingStore settingStore, Long limitInBytes) {
        if (limitInBytes == null) {
            reset(settingStore);
        } else {
            setValue(settingStore, (int) Math.min(Integer.MAX_VALUE, limitInBytes / (1024L * 1024L)));
        }
    }
}
