/*
 * Declares how a TaskMessenger that delivers one email notification for a task is built. An empty
 * Optional means no messenger was created for that call.
 */
package com.jalvelio.service.email;

import com.jalvelio.account.AccountInfo;
import com.jalvelio.common.SettingsKeyCache;
import com.jalvelio.common.brand.BrandInformationModel;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.dto.email.NotificationType;
import com.jalvelio.messages.TaskMessenger;

import java.nio.file.Path;
import java.util.Optional;

interface EmailNotificationMessengerFactory {

  /**
   * Takes the task's log path, a date string and a log prefix, brand and account data, a status
   * object, the notification type, an issue handler and a settings-key cache for the credentials.
   */
  Optional<TaskMessenger> createMessenger(Path logPath, String dateString, BrandInformationModel brandInformation,
      AccountInfo accountInfo, EmailSendStatus statusMsg, String taskLogPrefix,
      NotificationType notificationType, IssueHandler issueHandler, SettingsKeyCache settingsKeyCache);

}
