/*
 * Reads and writes the notification model as EmailModel.json through FileService and Jackson.
 * Writes always pass through EmailNotificationSecurity to encrypt credentials, while reads decrypt
 * only when asked. Reading with decryption can itself write: a file still holding plain
 * credentials is rewritten encrypted. adjustAuthenticationModel merges a model lacking a password
 * with the one on disk before it is used or saved.
 */
package com.jalvelio.service.email;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.email.EmailNotificationModel;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EmailNotificationModelIO {

    private static final Logger LOGGER = LoggerFactory.getLogger(EmailNotificationModelIO.class);

    private final StringResource strRes;

    private final TreePathFactory treePathFactory;

    private final ObjectMapper objectMapper;

    private final FileService fileService;

    private final EmailNotificationSecurity emailNotificationSecurity;

    EmailNotificationModelIO(TreePathFactory treePathFactory, ObjectMapper objectMapper, FileService fileService,
            StringResource strRes, EmailNotificationSecurity emailNotificationSecurity) {

        this.treePathFactory = treePathFactory;
        this.objectMapper = objectMapper;
        this.fileService = fileService;
        this.strRes = strRes;
        this.emailNotificationSecurity = emailNotificationSecurity;

    }

    /**
     * The path comes from the tree path factory by file name. A missing file gives an empty
     * Optional, as does any read or mapping failure, since Jackson's exceptions are IOExceptions,
     * and those are logged.
     */
    Optional<EmailNotificationModel> getModel(boolean checkAuthentication) {

        String modelName = "EmailModel.json";

        Path emailNotificationPath = Paths
                .get(treePathFactory.create(modelName).getName());

        try {

            if (!fileService.exists(emailNotificationPath)) {
                return Optional.empty();
            }

            byte[] emailBytes = fileService.readAllBytes(emailNotificationPath);
            EmailNotificationModel model = objectMapper.readValue(emailBytes, EmailNotificationModel.class);

            if (checkAuthentication) {
                return Optional.of(addDecryptedAuthentication(model));
            }

            return Optional.of(model);

        } catch (IOException ex) {

            LOGGER.error(MessageFormat.format(strRes.getString("json.failed.map.0"), modelName), ex);

            return Optional.empty();
        }

    }

    /**
     * Plain credentials take precedence. The file is rewritten so they are stored encrypted, but
     * the model is returned as read, with plaintext. Encrypted-only credentials are decrypted, and
     * a model with neither comes back unchanged.
     */
    EmailNotificationModel addDecryptedAuthentication(EmailNotificationModel model) {

        AuthenticationModel authenticationModel = model.getAuthenticationModel();

        if (authenticationModel.getCredentials().isPresent()) {

            updateModel(model);

        } else if (authenticationModel.getCredentialsEncrypted().isPresent()) {

            return emailNotificationSecurity.decryptAuthenticationData(model);

        }

        return model;

    }

    /**
     * Write failures are only logged, so a read with decryption still returns its model; the log
     * message tells encryption failures from IO failures.
     */
    private void updateModel(EmailNotificationModel model) {

        try {
            setModel(model);
        } catch (Exception ex) {

            if (!(ex instanceof IOException)) {
                LOGGER.error(strRes.getString("authentication.failed.encrypt"));
            } else {
                LOGGER.error(MessageFormat.format(
                        strRes.getString("json.failed.create.0"), "EmailModel.json"));
            }
        }
    }

    void setModel(EmailNotificationModel model) throws Exception {
        writeModel(emailNotificationSecurity.encryptAuthenticationData(model));
    }


    private void writeModel(EmailNotificationModel model) throws IOException {

        Path modelPath = Paths.get(treePathFactory
                .create("EmailModel.json").getName());
        byte[] modelBytes = objectMapper.writeValueAsBytes(model);
        // Any existing file is removed before the new bytes are written, so if the write then
        // fails, getModel returns empty.
        fileService.deleteIfExists(modelPath);
        fileService.write(modelPath, modelBytes);
    }

    /**
     * A null or empty password means the caller did not resend it. The stored model, read without
     * decryption, or an empty one if there is no file, is handed to injectAuthenticationModel to
     * supply the missing data. A model with a password, or without credentials, is returned
     * unchanged.
     */
    EmailNotificationModel adjustAuthenticationModel(EmailNotificationModel modelNew) throws Exception {

        Optional<CredentialsModel> credentials = modelNew.getAuthenticationModel().getCredentials();

        if(credentials.isPresent() && Strings.isNullOrEmpty(credentials.get().getPassword())) {

            Optional<EmailNotificationModel> optionalModelDisk = getModel(false);
            EmailNotificationModel modelDisk = optionalModelDisk.orElse(new EmailNotificationModel.Builder().build());
            return emailNotificationSecurity.injectAuthenticationModel(modelNew, modelDisk);

        }

        return modelNew;

    }

    byte[] toBytes() throws IOException {
        // The model is read without decryption, so any credentials are serialized as stored.
        return objectMapper.writeValueAsBytes(getModel(false));
    }

}
