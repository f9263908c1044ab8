/*
 * Tracks one task's outcome for a single email notification and sends the email when the messenger
 * is closed. Each setMessage call overwrites the status with the mapping of its level, so only the
 * last level reported before close counts. Close needs at least one earlier setMessage call. The
 * sender then compares that status with the notification's strategy to decide whether an email
 * goes out.
 */
package com.jalvelio.service.email;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.email.NotificationType;
import com.jalvelio.messages.TaskEventId;
import com.jalvelio.messages.TaskLevelId;
import com.jalvelio.messages.TaskMessenger;
import com.jalvelio.service.TaskStatus;
import com.google.common.base.Preconditions;


/**
 * Sends an email based on the status of the task.
 */
public class EmailNotificationTaskMessenger implements TaskMessenger {
  private final StringResource strRes;
  private final EmailNotificationSender emailNotificationSender;
  private final NotificationType notificationType;
  private final EmailSendStatus statusMsg;
  private String group;
  private String accountName;
  /**
   * Null until setMessage is first called, and close rejects a null status.
   */
  private TaskStatus status;

  EmailNotificationTaskMessenger(StringResource strRes,
                                 EmailNotificationSender emailNotificationSender,
                                 NotificationType notificationType,
                                 String group,
                                 String accountName,
                                 EmailSendStatus statusMsg) {
    this.strRes = strRes;
    this.emailNotificationSender = emailNotificationSender;
    this.notificationType = notificationType;
    this.group = group;
    this.accountName = accountName;
    this.statusMsg = statusMsg;
  }

  @Override
  public void setAccountInfo(String group, String name) {
    this.group = group;
    this.accountName = name;
  }

  @Override
  public void setMessage(TaskLevelId level, TaskEventId eventId, String key, String... arguments) {
    status = mapLevelToStatus(level);
  }

  @Override
  public void close() {
    Preconditions.checkState(status != null, "status must be set");
    // The status message shows the sending text while sendMail runs, and is cleared with null
    // after sendMail returns.
    statusMsg.set(strRes.getString("email.sending"));
    emailNotificationSender.sendMail(notificationType, status, group, accountName);
    statusMsg.set(null);
  }

  private TaskStatus mapLevelToStatus(TaskLevelId level) {
    switch (level) {
      case INFO:
        return TaskStatus.COMPLETE;
      case WARNING:
        return TaskStatus.WARNINGS;
      case ERROR:
        return TaskStatus.FAILED;
      default:
        // Any level not listed above throws here, so setMessage fails for it and leaves the
        // previous status in place.
        throw new IllegalStateException("unknown level " + level);
    }
  }
}
