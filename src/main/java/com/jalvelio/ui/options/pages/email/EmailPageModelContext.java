/*
 * Gives the email notification options page two views of its data: a read/write email settings
 * model and a read-only local-copy model. The settings model holds SMTP, TLS, sender, recipient,
 * authentication and attachment values, plus a per-notification-type selection. It also builds the
 * resulting EmailNotificationModel.
 */
package com.jalvelio.ui.options.pages.email;

import com.jalvelio.common.security.TlsVersion;
import com.jalvelio.dto.email.AttachmentType;
import com.jalvelio.dto.email.EmailNotificationModel;
import com.jalvelio.dto.email.NotificationType;
import com.jalvelio.dto.email.NotifyStrategy;

import java.util.Optional;

public interface EmailPageModelContext {

  EmailPageModel emailPageModel();

  LocalCopyModel localCopyModel();

  interface LocalCopyModel {

    boolean isLocalCopyEnabled();

    boolean isLocalCopySupported();
  }

  interface EmailPageModel {

    String getSmtp();

    void setSmtp(String smtp);

    Integer getPort();

    void setPort(Integer intValue);

    boolean getTls();

    void setTls(boolean flag);

    String getFrom();

    void setFrom(String emailAddress);

    String getSubjectPrefix();

    void setSubjectPrefix(String subjectPrefix);

    String getRecipients();

    void setRecipients(String recipients);

    void setNotifyStrategy(NotifyStrategy notifyStrategy);

    NotifyStrategy getNotifyStrategy();

    /**
     * The selection is kept per NotificationType, and notificationSelectionIsPresent reports on
     * the selection as a whole.
     */
    boolean isSelected(NotificationType notificationType);

    void setSelected(NotificationType notificationType, boolean selected);

    boolean getSendAttachment();

    void setSendAttachment(boolean flag);

    boolean getUseAuth();

    void setUseAuth(boolean flag);

    /**
     * The getter returns an Optional but the setter takes a plain String, so an empty result means
     * no value is held; getPassword follows the same pattern.
     */
    Optional<String> getUserName();

    void setUserName(String userName);

    Optional<String> getPassword();

    void setPassword(String password);

    AttachmentType getAttachmentType();

    void setAttachmentType(AttachmentType attachmentType);

    boolean notificationSelectionIsPresent();

    EmailNotificationModel createModel();

    /**
     * Lets the page tell that stored authentication data could not be decrypted, apart from the
     * user name or password simply being empty.
     */
    boolean hasAuthDecryptError();

    TlsVersion getTlsVersion();

    public void setTlsVersion(TlsVersion tlsVersion);
  }
}
