/*
 * Re-encrypts the stored credentials of every user module when the settings key changes from an
 * old value to a new one. reEncryptCredentials loads the model through CapitaModelIO and, only if
 * one is present, builds a single CapitaAuthenticationService backed by a key cache holding both
 * keys, then decrypts and re-encrypts each module's servers in turn. The rebuilt user map replaces
 * the old one in a copy of the model, and that copy is written back in one setModel call, so
 * nothing is written when no model is present.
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
  private final CapitaModelIO capitaModelIO;
  private final StringResource strRes;
  private final AuthenticationServiceFactory authenticationServiceFactory;

  public CapitaCredentialsServiceImpl(final CapitaModelIO capitaModelIO, final StringResource strRes,
                                      final AuthenticationServiceFactory authenticationServiceFactory) {
    this.capitaModelIO = capitaModelIO;
    this.strRes = strRes;
    this.authenticationServiceFactory = authenticationServiceFactory;
  }

  /**
   * Both keys go into one SettingsKeyCache, which the decorated authentication service receives;
   * an absent model means no work and no write.
   */
  @Override
  public void reEncryptCredentials(final String settingsKeyOld, final String settingsKeyNew) {
    final SettingsKeyCache settingsKeyCache = new SettingsKeyCache(settingsKeyOld, settingsKeyNew);
    final Optional<CapitaModel> model = capitaModelIO.getModel(new HashMap<>());
    model.ifPresent(capitaModel -> reEncryptUserModulesServers(settingsKeyCache, capitaModel));
  }

  private void reEncryptUserModulesServers(final SettingsKeyCache settingsKeyCache, final CapitaModel model) {
    // One service instance is shared by every module of this pass, so all modules use the same key
    // cache.
    final CapitaAuthenticationService capitaAuthenticationService = new CapitaAuthenticationService(
        new AuthenticationServiceDecorator(authenticationServiceFactory, settingsKeyCache), strRes);
    final Map<CapitaModule, CapitaUserModuleModel> userModules = new HashMap<>();
    // Only the keys are used here; each module's current value is read again from the model inside
    // reEncryptModuleServers. A module whose re-encryption fails still gets its old entry back, so
    // the new map has exactly the same keys as the old one.
    model.getUser().forEach((capitaModule, userModule) -> {
      CapitaUserModuleModel model2 = userModules.put(
          capitaModule,
          reEncryptModuleServers(model, capitaModule, capitaAuthenticationService));
    });
    // builder(model) carries over every other part of the model; only the user map is swapped
    // before the whole model is persisted.
    final CapitaModel capitaModel =
        CapitaModel.builder(model)
            .user(userModules)
            .build();
    capitaModelIO.setModel(capitaModel);
  }

  private CapitaUserModuleModel reEncryptModuleServers(
      final CapitaModel model,
      final CapitaModule capitaModule, final CapitaAuthenticationService capitaAuthenticationService) {
    // Decryption sits outside the try, so only failures while encrypting fall back to the old
    // entry.
    final CapitaUserModuleModel capitaUserModuleModelDecrypted =
        capitaAuthenticationService.decryptionServersCredentials(model, capitaModule);
    try {
      final CapitaUserModuleModel capitaUserModuleModelEncrypted =
          capitaAuthenticationService.encryptServersCredentials(capitaUserModuleModelDecrypted);
      LOGGER.info(
          MessageFormat.format(
              strRes.getString("capita.authentication.re.encrypted.credentials"),
              capitaModule));
      return capitaUserModuleModelEncrypted;
    } catch (IOException | InvalidSettingKeyException | NoSuchAlgorithmException | InvalidCredentialsException e) {
      LOGGER.warn(
          MessageFormat.format(
              strRes.getString("capita.authentication.not.re.encrypted.credentials"),
              capitaModule));
      return model.getUser().get(capitaModule);
    }
  }
}
