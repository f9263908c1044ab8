package com.jalvelio.service.email;

import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.email.EmailNotificationModel;
import com.jalvelio.service.authentication.AuthenticationService;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Optional;

/**
 * Protects the log-on of the mail server in the email notification model.
 */
public class EmailNotificationSecurity {
    private final AuthenticationService authenticationService;

    public EmailNotificationSecurity(AuthenticationService authenticationService) {
        this.authenticationService = authenticationService;
    }

    /**
     * The model as it is written: the log-on encrypted, no plain credentials.
     */
    public EmailNotificationModel encryptAuthenticationData(EmailNotificationModel model)
            throws IOException, NoSuchAlgorithmException {
        AuthenticationModel encrypted = authenticationService.encrypt(model.getAuthenticationModel());
        return new EmailNotificationModel.Builder(model)
                .credentials(encrypted.getCredentials().orElse(null))
                .credentialsEncrypted(encrypted.getCredentialsEncrypted().orElse(null))
                .build();
    }

    /**
     * The model with its log-on decrypted; a log-on that cannot be decrypted stays encrypted.
     */
    public EmailNotificationModel decryptAuthenticationData(EmailNotificationModel model) {
        Optional<CredentialsModel> credentials = authenticationService.decrypt(model.getAuthenticationModel()).getCredentials();
        if (!credentials.isPresent()) {
            return model;
        }
        return new EmailNotificationModel.Builder(model).credentials(credentials.get()).build();
    }

    /**
     * The new model with the password of the stored model, for a new model whose password was left
     * blank to keep the stored one.
     */
    public EmailNotificationModel injectAuthenticationModel(EmailNotificationModel modelNew, EmailNotificationModel modelDisk) {
        Optional<CredentialsModel> stored = authenticationService.decrypt(modelDisk.getAuthenticationModel()).getCredentials();
        Optional<CredentialsModel> submitted = modelNew.getAuthenticationModel().getCredentials();
        if (!stored.isPresent() || !submitted.isPresent()) {
            return modelNew;
        }
        return new EmailNotificationModel.Builder(modelNew)
                .credentials(new CredentialsModel(submitted.get().getUsername(), stored.get().getPassword()))
                .build();
    }
}
