/*
 * Builds AuthenticationService instances, each bound to one settings key that the anonymous class
 * captures. encrypt turns the credentials into JSON bytes with Jackson, encrypts them through
 * SettingsProtectionService under that key, and keeps the result as Base64 text while dropping the
 * plain credentials. decrypt reverses these steps. A service from the no-argument create keeps the
 * key that was current when it was made, so a later key change needs a new service.
 */
package com.jalvelio.service.authentication;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.security.SettingsKeyFactory;
import com.jalvelio.security.SettingsProtectionService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes the services that protect log-ons under a settings key: the current one, or a given one
 * when the key changes. The credentials are stored as their JSON, encrypted and in Base64.
 */
public class AuthenticationServiceFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(AuthenticationServiceFactory.class);

    private final SettingsProtectionService settingsProtectionService;
    private final ObjectMapper objectMapper;
    private final StringResource strRes;
    private final SettingsKeyFactory settingsKeyFactory;

    public AuthenticationServiceFactory(SettingsProtectionService settingsProtectionService, ObjectMapper objectMapper,
                                        StringResource strRes, SettingsKeyFactory settingsKeyFactory) {
        this.settingsProtectionService = settingsProtectionService;
        this.objectMapper = objectMapper;
        this.strRes = strRes;
        this.settingsKeyFactory = settingsKeyFactory;
    }

    /**
     * Under the current settings key, read when this is called.
     */
    public AuthenticationService create() {
        return create(settingsKeyFactory.getKey());
    }

    public AuthenticationService create(String settingsKey) {
        // A new service is built on every call; it keeps no state beyond the captured key and the
        // factory's collaborators.
        return new AuthenticationService() {
            @Override
            public AuthenticationModel encrypt(AuthenticationModel model) throws IOException, NoSuchAlgorithmException {
                Optional<CredentialsModel> credentials = model.getCredentials();
                // A model without plain credentials passes through as it is, so encrypting a model
                // that already holds only encrypted credentials keeps its existing ciphertext.
                if (!credentials.isPresent()) {
                    return model;
                }
                byte[] encrypted = settingsProtectionService.getEncryptedData(settingsKey,
                        objectMapper.writeValueAsBytes(credentials.get()));
                // The copy clears the plain credentials so that only the ciphertext remains, and
                // it resets any earlier decryption error. The cast picks the credentials overload
                // that takes a CredentialsModel.
                return new AuthenticationModel.Builder(model)
                        .credentials((CredentialsModel) null)
                        .credentialsEncrypted(Base64.getEncoder().encodeToString(encrypted))
                        .decryptionError(false)
                        .build();
            }

            @Override
            public AuthenticationModel decrypt(AuthenticationModel model) {
                Optional<String> encrypted = model.getCredentialsEncrypted();
                if (!encrypted.isPresent()) {
                    return model;
                }
                try {
                    // Malformed Base64 throws IllegalArgumentException, and the catch below
                    // handles it in the same way as a wrong key.
                    byte[] data = settingsProtectionService.getDecryptedData(settingsKey,
                            Base64.getDecoder().decode(encrypted.get().getBytes(StandardCharsets.US_ASCII)));
                    // The plaintext is the JSON that encrypt wrote, so it is read back as a
                    // CredentialsModel.
                    return new AuthenticationModel.Builder(model)
                            .credentials(objectMapper.readValue(data, CredentialsModel.class))
                            .decryptionError(false)
                            .build();
                } catch (IOException | GeneralSecurityException | IllegalArgumentException ex) {
                    LOGGER.error(strRes.getString("authentication.failed.decrypt"), ex);
                    return new AuthenticationModel.Builder(model).decryptionError(true).build();
                }
            }
        };
    }
}
