package com.jalvelio.service.account;

import com.jalvelio.account.AccountInfo;
import com.jalvelio.settings.SettingStore;

import java.util.Map;

/**
 * Account specific settings file manager.
 */
public interface AccountSettingsManager {
  /**
   * @return The account info object for the standard Unified Agent account.
   */
  AccountInfo getAccountInfo();

  /**
   * @return The setting store.
   */
  SettingStore getSettingStore();

  /**
   * Keeps the account profile that the storage platform reports.
   */
  interface ProfileStore {
    void update(Map<String, Object> profile);
  }
}
