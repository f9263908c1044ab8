/*
 * Passes profile updates arriving through the ProfileStore interface to
 * AccountSettingsManager.setProfile, which stores and saves them at once. A failed save is logged
 * as an error and swallowed, so update never throws IOException to its caller.
 */
package com.jalvelio.agentservice.account;

import com.jalvelio.common.StringResource;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Profile store that delegates to {@link AccountSettingsManager}.
 */
@Component
class AccountSettingsManagerProfileStoreAdapter
        implements com.jalvelio.service.account.AccountSettingsManager.ProfileStore {

    private static final Logger LOGGER = LoggerFactory.getLogger(AccountSettingsManagerProfileStoreAdapter.class);

    private final StringResource strRes;
    private final AccountSettingsManager accountSettingsManager;

    @Autowired
    public AccountSettingsManagerProfileStoreAdapter(StringResource strRes,
                                                     AccountSettingsManager accountSettingsManager) {
        this.strRes = strRes;
        this.accountSettingsManager = accountSettingsManager;
    }

    @Override
    public void update(Map<String, Object> profile) {
        try {
            // A null profile is not caught here: setProfile's null check throws
            // NullPointerException, which passes through.
            accountSettingsManager.setProfile(profile);
        } catch (IOException ex) {
            LOGGER.error(strRes.format("could.not.update.profile.0"), ex);
        }
    }
}
