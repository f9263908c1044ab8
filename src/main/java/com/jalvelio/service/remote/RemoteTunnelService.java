package com.jalvelio.service.remote;

import com.jalvelio.dto.remote.RemoteTunnelTransferModel;
import com.jalvelio.service.account.AccountSettingsManager;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.RemoteTunnelAccessDisabledSetting;
import com.jalvelio.shared.settings.RemoteTunnelEnabledSetting;

import java.util.Optional;

import org.springframework.stereotype.Service;

/**
 * Reads and writes the remote management settings in the account's setting store. The access type
 * is "FULL" or, when access through the tunnel is turned off, "DISABLED".
 */
@Service
public class RemoteTunnelService implements RemoteTunnelFeature {
    static final String ACCESS_FULL = "FULL";
    static final String ACCESS_DISABLED = "DISABLED";

    private final AccountSettingsManager accountSettingsManager;
    private final RemoteTunnelEnabledSetting enabledSetting;
    private final RemoteTunnelAccessDisabledSetting accessDisabledSetting;

    public RemoteTunnelService(AccountSettingsManager accountSettingsManager, RemoteTunnelEnabledSetting enabledSetting,
                               RemoteTunnelAccessDisabledSetting accessDisabledSetting) {
        this.accountSettingsManager = accountSettingsManager;
        this.enabledSetting = enabledSetting;
        this.accessDisabledSetting = accessDisabledSetting;
    }

    public RemoteTunnelTransferModel getRemoteTunnelSettings(SettingStore settingStore) {
        return new RemoteTunnelTransferModel(enabledSetting.getValue(settingStore),
                accessDisabledSetting.getValue(settingStore) ? ACCESS_DISABLED : ACCESS_FULL, Optional.empty());
    }

    /** Changes the store in memory; the caller saves it. */
    public void setRemoteTunnelSettings(RemoteTunnelTransferModel model, SettingStore settingStore) {
        enabledSetting.setValue(settingStore, model.isRemoteManagementEnabled());
        accessDisabledSetting.setValue(settingStore, ACCESS_DISABLED.equalsIgnoreCase(model.getAccessType()));
    }

    /** Only a registered account, not an evaluation one, may use remote management. */
    @Override
    public boolean isLicensed() {
        return accountSettingsManager.getAccountInfo().getAccountStatus().orElse(false);
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isEnabled(SettingStore settingStore) {
        return enabledSetting.getValue(settingStore) && !accessDisabledSetting.getValue(settingStore);
    }

    @Override
    public boolean isEmpty(SettingStore settingStore) {
        return !isEnabled(settingStore);
    }
}
