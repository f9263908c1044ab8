/*
 * Turns the wizard's collected input into a create or reconnect command; isStorageSettingEditable
 * is true when the storage settings page was shown.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.ui.proxy.UiProxyModelContext;
import com.jalvelio.ui.settings.UiSettingsTransaction;

import java.util.Map;

public interface CreateAccountCommandFactory {

  CreateAccountCommand create(
    boolean isReconnect,
    UiSettingsTransaction settings,
    UiProxyModelContext.ProxyModel proxyModel,
    AccountDetailsModel newAccountDetails,
    SpSettingsModel spSettings,
    boolean isStorageSettingEditable,
    Map<String, String> customFields
  );
}
