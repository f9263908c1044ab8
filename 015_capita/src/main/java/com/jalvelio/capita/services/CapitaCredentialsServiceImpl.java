/*
 * Re-encrypts the stored server credentials of every user module when the settings key changes.
 * reEncryptCredentials reads the whole model and builds an authentication service over a key cache
 * that holds both the old and new keys. It rebuilds each module's user entry by decrypting and
 * re-encrypting it, then writes back a model copied from the original with only the user map
 * replaced. A module whose encryption fails keeps its stored entry, so one failure does not stop
 * the other modules.
 */
package com.jalvelio.capita.services;

import com.jalvelio.capita.handlers.CapitaModelIO;
import com.jalvelio.common.CredentialsService;
import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.capita.CapitaModel;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.dto.capita.CapitaUserModuleModel;
import com.jalvelio.security.InvalidSettingKeyException;
import com.jalvelio.service.authentication.AuthenticationServiceDecorator;
import com.jalvelio.service.authentication.AuthenticationServiceFactory;
import com.jalvelio.service.authentication.InvalidCredentialsException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CapitaCredentialsServiceImpl implements CredentialsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CapitaCredentialsServiceImpl.class);
    final private CapitaModelIO capitaModelIO;
    final private StringResource strRes;
    final private AuthenticationServiceFactory authenticationServiceFactory;

    public CapitaCredentialsServiceImpl(CapitaModelIO capitaModelIO,
                                        StringResource strRes,
                                        AuthenticationServiceFactory authenticationServiceFactory) {
        this.capitaModelIO = capitaModelIO;
        this.strRes = strRes;
        this.authenticationServiceFactory = authenticationServiceFactory;

    }

    @Override
    public void reEncryptCredentials(String settingsKeyOld, String settingsKeyNew) {

        SettingsKeyCache settingsKeyCache = new SettingsKeyCache(settingsKeyOld, settingsKeyNew);
        // When getModel returns empty, ifPresent skips the whole re-encryption and setModel is
        // never called.
        Optional<CapitaModel> model = capitaModelIO.getModel(new HashMap<>());
        model.ifPresent(capitaModel -> reEncryptUserModulesServers(settingsKeyCache , capitaModel));
    }

    private void reEncryptUserModulesServers(SettingsKeyCache settingsKeyCache, CapitaModel model) {

        // One service, and so one key cache, is shared by all modules, so every module is
        // decrypted and encrypted with the same pair of keys.
        CapitaAuthenticationService capitaAuthenticationService
                = new CapitaAuthenticationService(new AuthenticationServiceDecorator(authenticationServiceFactory, settingsKeyCache), strRes);

        // A fresh map is filled instead of editing model.getUser(). It gets one entry per key of
        // the original user map, so modules are neither added nor dropped.
        Map<CapitaModule, CapitaUserModuleModel> userModules = new HashMap<>();
        model.getUser().forEach((module, userModule) -> {
            CapitaUserModuleModel previous = userModules.put(module, reEncryptModuleServers(model, module, capitaAuthenticationService));
        });

        // The builder copies the rest of the original model, so only the user entries differ in
        // what gets saved.
        CapitaModel capitaModel = CapitaModel.builder(model).user(userModules).build();
        capitaModelIO.setModel(capitaModel);

    }

    private CapitaUserModuleModel reEncryptModuleServers(CapitaModel model, CapitaModule capitaModule, CapitaAuthenticationService capitaAuthenticationService) {

        //Decrypting with old password
        final CapitaUserModuleModel capitaUserModuleModelDecrypted
                = capitaAuthenticationService.decryptionServersCredentials(model, capitaModule);

        //Encrypting with new one
        try {
            // Only the encryption step is guarded. On any of the four caught exceptions, the
            // module's entry as it was read from the model is returned, still encrypted with the
            // old key, so the saved model keeps it unchanged.
            CapitaUserModuleModel capitaUserModuleModelEncrypted = capitaAuthenticationService.encryptServersCredentials(capitaUserModuleModelDecrypted);
            LOGGER.info(MessageFormat.format(strRes.getString("capita.authentication.re.encrypted.credentials"), capitaModule));
            return capitaUserModuleModelEncrypted;
        } catch (IOException | InvalidSettingKeyException | NoSuchAlgorithmException | InvalidCredentialsException e) {
            LOGGER.warn(MessageFormat.format(strRes.getString("capita.authentication.not.re.encrypted.credentials"), capitaModule));
            return model.getUser().get(capitaModule);
        }

    }

}
