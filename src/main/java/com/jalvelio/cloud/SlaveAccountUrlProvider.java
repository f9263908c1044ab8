package com.jalvelio.cloud;

import com.jalvelio.settings.SettingStore;
import com.jalvelio.settings.StringSetting;
import com.google.common.base.Splitter;

import java.util.List;

import org.springframework.stereotype.Component;

/**
 * The URLs of the account's slave account servers, kept comma-separated in the settings.
 */
@Component
public class SlaveAccountUrlProvider {
    public static final StringSetting SLAVE_ACCOUNT_SERVERS = new StringSetting("account.slave.servers", "");

    public List<String> get(SettingStore settingStore) {
        return Splitter.on(',').trimResults().omitEmptyStrings().splitToList(SLAVE_ACCOUNT_SERVERS.getValue(settingStore));
    }
}
