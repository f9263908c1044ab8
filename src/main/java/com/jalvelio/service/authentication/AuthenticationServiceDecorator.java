/*
 * Moves stored log-ons from the old settings key to the new one: decrypt uses a service built for
 * the old key, and encrypt uses one built for the new key. Each call reads its key from the cache
 * and builds a fresh service, so the cache must hold both keys before the calls.
 */
package com.jalvelio.service.authentication;

import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.dto.AuthenticationModel;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * For a change of the settings key: reads log-ons under the old key and writes them under the new
 * one.
 */
public class AuthenticationServiceDecorator implements AuthenticationService {
    private final AuthenticationServiceFactory authenticationServiceFactory;
    private final SettingsKeyCache settingsKeyCache;

    public AuthenticationServiceDecorator(AuthenticationServiceFactory authenticationServiceFactory,
                                          SettingsKeyCache settingsKeyCache) {
        this.authenticationServiceFactory = authenticationServiceFactory;
        this.settingsKeyCache = settingsKeyCache;
    }

    @Override
    public AuthenticationModel encrypt(AuthenticationModel model) throws IOException, NoSuchAlgorithmException {
        return authenticationServiceFactory.create(settingsKeyCache.getSettingsKeyNew()).encrypt(model);
    }

    @Override
    public AuthenticationModel decrypt(AuthenticationModel model) {
        // Decrypt first and then encrypt, so that data read under the old key is written back
        // under the new one.
        return authenticationServiceFactory.create(settingsKeyCache.getSettingsKeyOld()).decrypt(model);
    }
}
