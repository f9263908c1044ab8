/*
 * Holds the mail settings of one notification type: whether it is on, which NotifyStrategy decides
 * when mail goes out, and the AttachmentModel. Jackson builds it through the annotated
 * constructor, and all three fields may be null.
 */
package com.jalvelio.dto.email;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

public class NotificationModel {
    /**
     * Boxed, so an absent value stays null, apart from false; unboxing it without a check throws
     * NullPointerException.
     */
    private final Boolean enabled;
    private final NotifyStrategy notify;
    private final AttachmentModel attachments;

    @JsonCreator
    public NotificationModel(@JsonProperty("enabled") Boolean enabled,
                             @JsonProperty("notify") NotifyStrategy notify,
                             @JsonProperty("attachments") AttachmentModel attachments) {
        this.enabled = enabled;
        this.notify = notify;
        this.attachments = attachments;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public NotifyStrategy getNotify() {
        return notify;
    }

    public AttachmentModel getAttachments() {
        return attachments;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NotificationModel that = (NotificationModel) o;
        // A null flag equals only another null flag, so null and false make different models.
        return Objects.equals(enabled, that.enabled) &&
                Objects.equals(notify, that.notify) &&
                Objects.equals(attachments, that.attachments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, notify, attachments);
    }

    @Override
    public String toString() {
        return "NotificationModel{" +
                "enabled=" + enabled +
                ", notify=" + notify +
                ", attachments=" + attachments +
                '}';
    }
}
