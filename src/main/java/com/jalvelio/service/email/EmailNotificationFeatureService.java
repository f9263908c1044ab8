/*
 * Exposes the email-notification settings as a Feature. It reports whether any notification is
 * active, hands the model out for transfer with the password stripped, stores an incoming model
 * after restoring a blank password from disk, and sends test mails. Reads and writes go through
 * one shared EmailNotificationModelIO. When no model file exists, a default model is built from
 * the brand's reply-to or contact address and passed through the upgrade service.
 */
package com.jalvelio.service.email;

import com.jalvelio.account.AccountInfo;
import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.brand.BrandInformationModel;
import com.jalvelio.common.feature.Feature;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.email.EmailNotificationModel;
import com.jalvelio.dto.email.NotificationModel;
import com.jalvelio.dto.email.NotificationType;
import com.jalvelio.dto.email.NotifyStrategy;
import com.jalvelio.service.authentication.AuthenticationServiceFactory;
import com.jalvelio.settings.SettingStore;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

public class EmailNotificationFeatureService implements Feature {

    private final EmailNotificationModelIO emailNotificationModelIO;

    private final EmailNotificationTestService emailNotificationTestService;

    private final BrandInformationModel brandInformationModel;

    private final TreePathFactory treePathFactory;

    private final ObjectMapper objectMapper;

    private final FileService fileService;

    private final StringResource strRes;

    private final EmailNotificationUpgradeService emailNotificationUpgradeService;

    private final AuthenticationServiceFactory authenticationServiceFactory;


    EmailNotificationFeatureService(

            EmailNotificationModelIO emailNotificationModelIO, EmailNotificationTestService emailNotificationTestService,
            BrandInformationModel brandInformationModel, TreePathFactory treePathFactory, ObjectMapper objectMapper,
            FileService fileService, StringResource strRes, EmailNotificationUpgradeService emailNotificationUpgradeService,
            AuthenticationServiceFactory authenticationServiceFactory) {

        this.emailNotificationModelIO = emailNotificationModelIO;
        this.emailNotificationTestService = emailNotificationTestService;
        this.brandInformationModel = brandInformationModel;
        this.treePathFactory = treePathFactory;
        this.objectMapper = objectMapper;
        this.fileService = fileService;
        this.strRes = strRes;
        this.emailNotificationUpgradeService = emailNotificationUpgradeService;
        this.authenticationServiceFactory = authenticationServiceFactory;

    }

    /**
     * Always true: the feature has no platform or licence precondition here.
     */
    @Override
    public boolean isSupported() {
        return true;
    }

    /**
     * The store is not used; the model is read without decryption because only the notification
     * flags matter, and a missing or unreadable file falls back to the default model.
     */
    @Override
    public boolean isEnabled(SettingStore store) {

        EmailNotificationModel model = getStoredModel(false);
        return hasActiveNotifyStrategy(model);

    }

    /**
     * True only when the type has an entry that is enabled and whose notify strategy is not NEVER.
     * A stored entry written without its flag (JSON leaves false out) is not enabled.
     */
    boolean isEnable(NotificationType notificationType, Map<NotificationType, NotificationModel> notifications) {

        if (notifications.containsKey(notificationType)) {

            NotificationModel notificationModel = notifications.get(notificationType);

            // Boolean.TRUE.equals treats a null flag as disabled instead of throwing on unboxing.
            if (Boolean.TRUE.equals(notificationModel.getEnabled()) && notificationModel.getNotify() != NotifyStrategy.NEVER) {

                return true;
            }

        }

        return false;
    }

    /**
     * Always reports empty, whatever the store holds.
     */
    @Override
    public boolean isEmpty(SettingStore store) {
        return true;
    }

    /**
     * Returns on the first active entry; an empty notifications map gives false. Each key is
     * looked up again in the same map, so the lookup in isEnable always succeeds here.
     */
    private boolean hasActiveNotifyStrategy(EmailNotificationModel model) {

        for (Map.Entry<NotificationType, NotificationModel> entry : model.getNotifications().entrySet()) {

            if (isEnable(entry.getKey(), model.getNotifications())) {

                return true;

            }

        }

        return false;

    }



    /**
     * Uses a security built for the new settings key instead of the shared one, so credentials
     * written under that key can be read. A missing file yields the default model; a stored one goes
     * through the upgrade step, as the transfer model does.
     */
    EmailNotificationModel getStoredModelSettingsKeyLoaded(boolean checkAuthentication, SettingsKeyCache settingsKeyCache) {

        EmailNotificationModelIO emailNotificationModelIO = new EmailNotificationModelIO(treePathFactory, objectMapper, fileService,
                strRes, new EmailNotificationSecurity(authenticationServiceFactory.create(settingsKeyCache.getSettingsKeyNew())));
        return emailNotificationModelIO.getModel(checkAuthentication).map(emailNotificationUpgradeService::upgrade)
                .orElseGet(this::newEmptyModel);

    }

    /**
     * Only the default model goes through the upgrade step here; a model read from the file is
     * returned as stored.
     */
    private EmailNotificationModel getStoredModel(boolean checkAuthentication) {

        return emailNotificationModelIO.getModel(checkAuthentication).orElseGet(this::newEmptyModel);

    }

    /**
     * The sender address defaults to the brand's reply-to or contact email, and upgrade fills in
     * whatever else the default needs.
     */
    private EmailNotificationModel newEmptyModel() {
        return emailNotificationUpgradeService.upgrade(
                new EmailNotificationModel.Builder().from(brandInformationModel.getReplyToOrContactEmail()).build());
    }

    /**
     * A missing file gives the upgraded default; a stored model is returned with its secret parts
     * removed by hideFields.
     */
    public EmailNotificationModel getTransferModel(boolean checkAuthentication) {

        Optional<EmailNotificationModel> model = emailNotificationModelIO.getModel(checkAuthentication);

        if (!model.isPresent()) {
            return newEmptyModel();
        }

        return hideFields(model.get());

    }

    /**
     * When plain credentials are present they are replaced by a CredentialsModel carrying only the
     * username, and the encrypted form is cleared, so neither the password nor its ciphertext is
     * returned. A model without plain credentials is only copied and upgraded.
     */
    private EmailNotificationModel hideFields(EmailNotificationModel model) {

        EmailNotificationModel.Builder builder = new EmailNotificationModel.Builder(model);

        model.getAuthenticationModel().getCredentials()
                .ifPresent(credentialsModel -> builder.credentials(new CredentialsModel(credentialsModel.getUsername()))
                        .credentialsEncrypted(null));

        return emailNotificationUpgradeService.upgrade(builder.build());
    }

    /**
     * A blank password is first refilled from the stored model, so a model sent back without its
     * password keeps the saved one; setModel then encrypts before writing.
     */
    public void setTransferModel(EmailNotificationModel model) throws Exception {

        EmailNotificationModel emailNotificationModel = emailNotificationModelIO.adjustAuthenticationModel(model);
        emailNotificationModelIO.setModel(hideCredentials(emailNotificationModel));

    }

    /**
     * If the adjusted model already carries encrypted credentials, the plain ones are dropped so
     * only the encrypted form reaches setModel.
     */
    private EmailNotificationModel hideCredentials(EmailNotificationModel model) {

        if (model.getAuthenticationModel().getCredentialsEncrypted().isPresent()) {

            return new EmailNotificationModel.Builder(model).credentials(null).build();

        }

        return model;

    }

    /**
     * The same blank-password refill as setTransferModel runs here, so a test can authenticate
     * with the saved password without the caller resending it; nothing is written to disk.
     */
    public boolean sendTestMail(EmailNotificationModel model, AccountInfo accountInfo) throws Exception {

        EmailNotificationModel emailNotificationModel = emailNotificationModelIO.adjustAuthenticationModel(model);
        return emailNotificationTestService.sendTestMail(emailNotificationModel, accountInfo);

    }

    /**
     * Exports the stored model as read, without decryption.
     */
    byte[] toBytes() throws IOException {
        return emailNotificationModelIO.toBytes();
    }

}
