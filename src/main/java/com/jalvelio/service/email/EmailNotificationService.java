package com.jalvelio.service.email;

import com.jalvelio.account.AccountInfo;
import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.brand.BrandInformationModel;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataService;
import com.jalvelio.dto.email.EmailNotificationModel;
import com.jalvelio.dto.email.NotificationType;
import com.jalvelio.messages.TaskMessenger;
import com.jalvelio.settings.SettingStore;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.thymeleaf.TemplateEngine;

/**
 * Manages the association between application and email.
 */
public class EmailNotificationService implements MetaDataService, EmailNotificationMessengerFactory {
  /**
   * Collaborators are injected once and shared by every sender this service creates.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(EmailNotificationService.class);
  private final StringResource strRes;

  private final EmailNotificationFeatureService emailNotificationFeatureService;

  private final TemplateEngine htmlTemplateEngine;

  private final FileService fileService;

  private final EmailNotificationFactory emailNotificationFactory;
  private final TreePathFactory treePathFactory;

  EmailNotificationService(StringResource strRes,
                           EmailNotificationFeatureService emailNotificationFeatureService,
                           TemplateEngine htmlTemplateEngine,
                           FileService fileService,
                           EmailNotificationFactory emailNotificationFactory,
                           TreePathFactory treePathFactory) {
    this.strRes = strRes;
    this.emailNotificationFeatureService = emailNotificationFeatureService;
    this.htmlTemplateEngine = htmlTemplateEngine;
    this.fileService = fileService;
    this.emailNotificationFactory = emailNotificationFactory;
    this.treePathFactory = treePathFactory;
  }

  /**
   * Returns empty when the notification type is not enabled, or when stored credentials failed to
   * decrypt. In the decryption case the issue goes to issueHandler, and the task continues without
   * email.
   */
  @Override
  public Optional<TaskMessenger> createMessenger(Path logPath,
                                                 String dateString,
                                                 BrandInformationModel brandInfo,
                                                 AccountInfo accountInfo,
                                                 EmailSendStatus statusMsg,
                                                 String taskLogPrefix,
                                                 NotificationType notificationType,
                                                 IssueHandler issueHandler,
                                                 SettingsKeyCache settingsKeyCache) {
    EmailNotificationModel model = emailNotificationFeatureService.getStoredModelSettingsKeyLoaded(true, settingsKeyCache);
    if (emailNotificationFeatureService.isEnable(notificationType, model.getNotifications())) {
      // Checked before building anything, so a sender never connects with credentials that could
      // not be decrypted.
      if (model.getAuthenticationModel().isDecryptionError()) {
        issueHandler.handle(Issue.error("email.disable.messenger"));
        return Optional.empty();
      }
      return notificationTypePresent(model,
          notificationType,
          accountInfo,
          logPath,
          taskLogPrefix,
          dateString,
          statusMsg,
          brandInfo);
    }
    return Optional.empty();
  }

  /**
   * Builds a task messenger for email specifically for this notification to send it if the notification exists.
   *
   * @param model            email configuration
   * @param notificationType type of notification
   * @param accountInfo      account information
   * @param logPath          path to log
   * @param taskLogPrefix    prefix to task log
   * @param dateString       date of start time
   * @param statusMsg        to set status when message is being sent
   * @param brandInfo        branding information for email
   * @return email notification messanger if notification type exists; otherwise, empty.
   */
  private Optional<TaskMessenger> notificationTypePresent(EmailNotificationModel model,
                                                          NotificationType notificationType,
                                                          AccountInfo accountInfo,
                                                          Path logPath,
                                                          String taskLogPrefix,
                                                          String dateString,
                                                          EmailSendStatus statusMsg,
                                                          BrandInformationModel brandInfo) {
    // This guard makes sure the sender's later lookup of the notification type finds an entry.
    if (model.getNotifications().containsKey(notificationType)) {
      // A missing group or name becomes an empty string; setAccountInfo on the messenger can
      // replace either later.
      String group = accountInfo.getAccountGroup().orElse("");
      String accountName = accountInfo.getAccountName().orElse("");

      // The prefix and date string are concatenated into one path element: prefix "task_" and
      // "001" give logPath/task_001. Attachment files are found by appending extensions to this
      // path.
      Path logDir = logPath.resolve(taskLogPrefix + dateString);
      // A new sender per messenger keeps each task's size total and template attributes separate.
      EmailNotificationSender emailNotificationSender = new EmailNotificationSender(
          model,
          logDir,
          emailNotificationFactory,
          strRes,
          brandInfo,
          htmlTemplateEngine,
          fileService);
      return Optional.of(new EmailNotificationTaskMessenger(strRes,
          emailNotificationSender,
          notificationType,
          group,
          accountName,
          statusMsg));
    }
    return Optional.empty();
  }

  /**
   * Predicate to indicate that email notification is supported.
   *
   * @return true if email notification is supported, otherwise, false.
   */
  public boolean isSupported() {
    return emailNotificationFeatureService.isSupported();
  }

  /**
   * Predicate to indicate that email notification is enabled from store settings.
   *
   * @param store for settings
   * @return true if the store setting is enabled, otherwise, false.
   */
  public boolean isEnabled(SettingStore store) {
    return emailNotificationFeatureService.isEnabled(store);
  }

  /**
   * Creates a meta data item with the email model json content.
   *
   * @return email model json content.
   */
  public Optional<MetaDataItem> metaData() {
    // The item is stored under a fixed name. A serialization failure is logged and yields empty
    // instead of failing the caller.
    String modelName = "EmailModel.json";
    try {
      return Optional.of(new MetaDataItem(treePathFactory.create(modelName),
          emailNotificationFeatureService.toBytes()));
    } catch (IOException e) {
      LOGGER.error(strRes.getString("json.failed.read.0"), modelName, e);
      return Optional.empty();
    }
  }
}
