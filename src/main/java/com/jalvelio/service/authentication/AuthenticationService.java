package com.jalvelio.service.authentication;

import com.jalvelio.dto.AuthenticationModel;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * Protects stored log-ons: their credentials are kept encrypted under the settings key.
 */
public interface AuthenticationService {

    /**
     * The model with its plain credentials encrypted and removed; a model without plain
     * credentials is returned as it is.
     */
    AuthenticationModel encrypt(AuthenticationModel model) throws IOException, NoSuchAlgorithmException;

    /**
     * The model with its encrypted credentials decrypted; where they cannot be decrypted, the model
     * is marked with a decryption error.
     */
    AuthenticationModel decrypt(AuthenticationModel model);
}
