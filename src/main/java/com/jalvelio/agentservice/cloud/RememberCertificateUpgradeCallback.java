/*
 * Reacts to a certificate upgrade by setting the root-CA-used flag in the account setting store
 * and then saving that store. A failed save is logged and swallowed, so the upgrade callback never
 * throws.
 */
package com.jalvelio.agentservice.cloud;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.shared.settings.RootCertificateAuthorityUsedSetting;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RememberCertificateUpgradeCallback implements CertificateUpgradeCallback {

    private static final Logger LOGGER = LoggerFactory.getLogger(RememberCertificateUpgradeCallback.class);

    private final AccountSettingsManager accountSettingsManager;
    private final RootCertificateAuthorityUsedSetting rootCertificateAuthorityUsedSetting;

    RememberCertificateUpgradeCallback(AccountSettingsManager accountSettingsManager, RootCertificateAuthorityUsedSetting rootCertificateAuthorityUsedSetting) {
        this.accountSettingsManager = accountSettingsManager;
        this.rootCertificateAuthorityUsedSetting = rootCertificateAuthorityUsedSetting;
    }

    @Override
    public void certificateUpgraded() {
        // The flag is written into the store before saving because saveSettingsStore persists what
        // the store already holds. When the save fails, the change is not persisted by this call.
        rootCertificateAuthorityUsedSetting.setValue(accountSettingsManager.getSettingStore(), true);
        try {
            accountSettingsManager.saveSettingsStore();
        }
        catch (IOException e) {
            LOGGER.error("Could not save user settings", e);
        }

    }
}
