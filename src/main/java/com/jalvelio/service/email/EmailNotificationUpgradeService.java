package com.jalvelio.service.email;

import com.jalvelio.dto.email.AttachmentModel;
import com.jalvelio.dto.email.EmailNotificationModel;
import com.jalvelio.dto.email.NotificationModel;
import com.jalvelio.dto.email.NotificationType;
import com.jalvelio.dto.email.NotifyStrategy;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Brings a stored or new email notification model up to date: every notification type has an
 * entry, and every entry says whether it is on and when it notifies. What was missing is off.
 */
public class EmailNotificationUpgradeService {

    public EmailNotificationModel upgrade(EmailNotificationModel model) {
        Map<NotificationType, NotificationModel> notifications = new EnumMap<>(NotificationType.class);
        for (NotificationType type : NotificationType.values()) {
            notifications.put(type, upgrade(model.getNotifications().get(type)));
        }
        return new EmailNotificationModel(model.getServer(), model.getPort(), model.isSecure(), model.getFrom(),
                model.getTo(), model.getMaximumAttachmentSize(), notifications, model.getAuthenticationModel());
    }

    private static NotificationModel upgrade(NotificationModel notification) {
        if (notification == null) {
            return new NotificationModel(false, NotifyStrategy.NEVER, new AttachmentModel(false, Collections.emptyList()));
        }
        return new NotificationModel(
                notification.getEnabled() != null && notification.getEnabled(),
                notification.getNotify() != null ? notification.getNotify() : NotifyStrategy.NEVER,
                notification.getAttachments() != null ? notification.getAttachments()
                        : new AttachmentModel(false, Collections.emptyList()));
    }
}
