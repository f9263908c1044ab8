package com.jalvelio.service.account;

import com.jalvelio.account.AccountInfo;
import com.jalvelio.settings.SettingStore;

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
}
