/*
 * Builds email task messengers. On each create call it resolves the log directory from the
 * account's setting store and formats the task date as a log date. It then copies the brand
 * details into a BrandInformationModel and hands all of these, with the account info, status text,
 * log prefix and notification type, to the email notification service. The setting store and the
 * log directory are looked up again on every call rather than once at construction.
 */
package com.jalvelio.agentservice;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.brand.BrandInformation;
import com.jalvelio.common.brand.BrandInformationModel;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.dto.email.NotificationType;
import com.jalvelio.messages.TaskMessenger;
import com.jalvelio.messages.TaskMessengerFactory;
import com.jalvelio.service.email.EmailNotificationService;
import com.jalvelio.service.email.EmailSendStatus;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.logs.Logs;
import com.talrotro.locations.LogsLocation;

import java.nio.file.Path;
import java.time.Instant;
import java.util.Optional;

public class EmailMessengerFactory implements TaskMessengerFactory {
    private final StringResource strRes;
    private final EmailNotificationService emailNotificationService;
    private final AccountSettingsManager accountSettingsManager;
    private final BrandInformation brandInformation;
    /**
     * Passed through unchanged to every messenger this factory creates.
     */
    private final String logPrefix;
    private final NotificationType notificationType;
    private final LogsLocation logsLocation;

    public EmailMessengerFactory(StringResource strRes, EmailNotificationService emailNotificationService, AccountSettingsManager accountSettingsManager, BrandInformation brandInformation, String logPrefix, NotificationType notificationType, LogsLocation logsLocation) {
        this.strRes = strRes;
        this.emailNotificationService = emailNotificationService;
        this.accountSettingsManager = accountSettingsManager;
        this.brandInformation = brandInformation;
        this.logPrefix = logPrefix;
        this.notificationType = notificationType;
        this.logsLocation = logsLocation;
    }

    @Override
    public Optional<TaskMessenger> create(long dateInMillis, TaskMessengerFactory.StatusText statusText, IssueHandler issueHandler, SettingsKeyCache settingsKeyCache) {
        SettingStore settingStore = accountSettingsManager.getSettingStore();
        Path logDir = logsLocation.resolvePath(settingStore);
        // The date arrives as epoch milliseconds and is converted to an Instant before formatting.
        String dateString = Logs.getLogDate(Instant.ofEpochMilli(dateInMillis));
        // The status text is wrapped through EmailSendStatus, with setStatusDuringTaskShutdown as
        // the callback. The Optional from the service is returned as is, so the caller must handle
        // an empty result.
        return emailNotificationService.createMessenger(logDir, dateString, new BrandInformationModel(brandInformation.getBrandId(),
                brandInformation.getBrandName(), brandInformation.getBrandLongName(), brandInformation.getContactEmail(),
                brandInformation.getReplyToEmail(), brandInformation.getHomePage()), accountSettingsManager.getAccountInfo(), EmailSendStatus.wrapStatusText(strRes, statusText::setStatusDuringTaskShutdown), logPrefix, notificationType, issueHandler, settingsKeyCache);
    }
}
