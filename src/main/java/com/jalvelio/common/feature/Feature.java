/*
 * Queries a feature answers: supported, and enabled or empty under settings.
 */
package com.jalvelio.common.feature;

import com.jalvelio.settings.SettingStore;

public interface Feature {
    boolean isSupported();
    boolean isEnabled(SettingStore settingStore);
    boolean isEmpty(SettingStore settingStore);
}
