/*
 * Moves the credentials store from an old settings key to a new one by decrypting it with the old
 * key and writing the same model under the new key.
 */
package com.jalvelio.service.credentials;

import com.jalvelio.common.CredentialsService;
import com.jalvelio.common.StringResource;
import com.jalvelio.service.credentials.model.CredentialsManagerModel;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CredentialsReEncryptionService implements CredentialsService {

  private static final Logger LOGGER = LoggerFactory.getLogger(CredentialsReEncryptionService.class);

  private final CredentialsManagerIOService credentialsManagerIOService;

  private final StringResource strRes;

  public CredentialsReEncryptionService(CredentialsManagerIOService credentialsManagerIOService, StringResource strRes) {
    this.credentialsManagerIOService = credentialsManagerIOService;
    this.strRes = strRes;
  }

  @Override
  public void reEncryptCredentials(String settingsKeyOld, String settingsKeyNew) {
    // If the store is missing or cannot be read with the old key, nothing is rewritten.
    Optional<CredentialsManagerModel> model = credentialsManagerIOService.getModel(settingsKeyOld);
    if (model.isPresent()) {
      try {
        // Uses the keyed setModel, which skips the readability check made with the current key;
        // failures are logged as warnings and not rethrown.
        credentialsManagerIOService.setModel(model.get(), settingsKeyNew);
        LOGGER.info(strRes.getString("credentials.store.re.encrypted"));
      } catch (IOException | NoSuchAlgorithmException e) {
        LOGGER.warn(strRes.getString("credentials.store.not.re.encrypted"));
      }
    }
  }

}
