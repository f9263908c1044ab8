/*
 * Re-encrypts the stored email-notification credentials when the settings key changes. A one-off
 * EmailNotificationModelIO is built whose security wraps an AuthenticationServiceDecorator given
 * both the old and new keys, the model is read with decryption, and it is written back through the
 * encrypting path. A missing file or a model without credentials is left as it is, and a failed
 * write is logged as a warning rather than thrown.
 */
package com.jalvelio.service.email;

import com.jalvelio.common.CredentialsService;
import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.email.EmailNotificationModel;
import com.jalvelio.service.authentication.AuthenticationServiceDecorator;
import com.jalvelio.service.authentication.AuthenticationServiceFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EmailNotificationCredentialServiceImpl implements CredentialsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(EmailNotificationCredentialServiceImpl.class);

    private final StringResource strRes;
    private final TreePathFactory treePathFactory;
    private final ObjectMapper objectMapper;
    private final FileService fileService;
    private final AuthenticationServiceFactory authenticationServiceFactory;


    EmailNotificationCredentialServiceImpl(StringResource strRes, TreePathFactory treePathFactory,
            ObjectMapper objectMapper, FileService fileService,
            AuthenticationServiceFactory authenticationServiceFactory) {

        this.strRes = strRes;
        this.treePathFactory = treePathFactory;
        this.objectMapper = objectMapper;
        this.fileService = fileService;
        this.authenticationServiceFactory = authenticationServiceFactory;
    }

    @Override
    public void reEncryptCredentials(String settingsKeyOld, String settingsKeyNew) {
        // Both keys go into the cache so the decorated authentication service used for decrypting
        // and encrypting sees the old and the new key, unlike the shared service built with no
        // key.
        SettingsKeyCache settingsKeyCache = new SettingsKeyCache(settingsKeyOld, settingsKeyNew);
        EmailNotificationModelIO emailNotificationModelIO = new EmailNotificationModelIO(treePathFactory, objectMapper,
                fileService, strRes,
                new EmailNotificationSecurity(
                        new AuthenticationServiceDecorator(authenticationServiceFactory, settingsKeyCache)));
        // Passing true decrypts stored credentials; if the file held plain credentials instead,
        // getModel has already rewritten it in encrypted form.
        Optional<EmailNotificationModel> model = emailNotificationModelIO.getModel(true);
        // Only a model that ends up holding plain credentials is rewritten; with no file, or no
        // credentials at all, nothing is written or logged.
        if (model.isPresent() && model.get().getAuthenticationModel().getCredentials().isPresent()) {

            try {
                // setModel encrypts through the decorated security before writing EmailModel.json,
                // replacing the file encrypted under the old key.
                emailNotificationModelIO.setModel(model.get());
                LOGGER.info(strRes.getString("email.authentication.re.encrypted.credentials"));
            } catch (Exception ex) {
                LOGGER.warn(strRes.getString("email.authentication.not.re.encrypted.credentials"));
            }

        }

    }


}
