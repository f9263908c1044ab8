package com.jalvelio.ui.settings;

import org.springframework.stereotype.Component;

/**
 * Id of the VSS provider the service uses; empty selects the system default. Same key as the
 * service's VssProviderIdSetting.
 */
@Component
public class UiVssProviderIdSetting {
    private static final String KEY = "vss.provider.id";

    public boolean isProfiled(UiSettings uiSettings) {
        return uiSettings.isProfiled(KEY);
    }

    public String getValue(UiSettings uiSettings) {
        return uiSettings.getString(KEY);
    }

    public void setValue(UiSettings uiSettings, String value) {
        uiSettings.setString(KEY, value);
    }
}
