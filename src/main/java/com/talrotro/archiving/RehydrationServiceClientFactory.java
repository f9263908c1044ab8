/*
 * Builds a rehydration service client from a setting store.
 */
package com.talrotro.archiving;

import com.jalvelio.settings.SettingStore;

public interface RehydrationServiceClientFactory {

    RehydrationServiceClient createClient(SettingStore settingStore);
}
