/*
 * Adapts the service's email notification DTO to the page's editable model and back. The
 * constructor makes the GET and converts the DTO into a Model. That Model flattens the per-type
 * notification settings into a selection flag per type plus one shared strategy and one shared
 * attachment choice. The page edits the Model through its setters, and save rebuilds a DTO from it
 * with createModel and posts it. The local copy queries make a request on every call and keep no
 * state.
 */
package com.jalvelio.ui.options.pages.email;

import com.jalvelio.common.security.TlsVersion;
import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.email.AttachmentModel;
import com.jalvelio.dto.email.AttachmentType;
import com.jalvelio.dto.email.EmailNotificationModel;
import com.jalvelio.dto.email.NotificationModel;
import com.jalvelio.dto.email.NotificationType;
import com.jalvelio.dto.email.NotifyStrategy;
import com.jalvelio.dto.localcopy.LocalCopyTransferModel;
import com.jalvelio.ui.rest.RestEndPoint;
import com.google.common.base.Strings;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.web.client.RestTemplate;

/**
 * The email page's models over the service: the notification settings read from
 * /notifications/email when built and posted back by {@link #save()}, the local copy state read from
 * /localcopy when asked. One notify strategy and one attachment choice apply to every selected
 * kind of task.
 */
class RestEmailPageModelContext implements EmailPageModelContext {
    private final RestTemplate restTemplate;
    private final RestEndPoint restEndPoint;
    private final Model model;

    RestEmailPageModelContext(RestTemplate restTemplate, RestEndPoint restEndPoint) {
        this.restTemplate = restTemplate;
        this.restEndPoint = restEndPoint;
        // The blocking GET runs while the context is built, so creating the email page waits on
        // the service.
        this.model = new Model(restTemplate.getForObject(restEndPoint.getBaseUri() + "/notifications/email",
                EmailNotificationModel.class));
    }

    @Override
    public EmailPageModel emailPageModel() {
        return model;
    }

    @Override
    public LocalCopyModel localCopyModel() {
        return new LocalCopyModel() {
            @Override
            public boolean isLocalCopyEnabled() {
                // Fetches the full local copy model each time and reads only its enabled flag.
                return restTemplate.getForObject(restEndPoint.getBaseUri() + "/localcopy/model",
                        LocalCopyTransferModel.class).isEnabled();
            }

            @Override
            public boolean isLocalCopySupported() {
                // A null body counts as not supported.
                return Boolean.TRUE.equals(restTemplate.getForObject(restEndPoint.getBaseUri() + "/localcopy/supported",
                        Boolean.class));
            }
        };
    }

    void save() {
        // The response body is read as a String and not used.
        restTemplate.postForObject(restEndPoint.getBaseUri() + "/notifications/email", model.createModel(), String.class);
    }

    private static class Model implements EmailPageModel {
        /**
         * The page cannot edit this value; it is kept from the source so createModel sends the
         * service's value back unchanged.
         */
        private final long maximumAttachmentSize;
        private final boolean authDecryptError;
        /**
         * The constructor fills this map for every NotificationType, so isSelected never unboxes a
         * null.
         */
        private final Map<NotificationType, Boolean> selected = new EnumMap<>(NotificationType.class);
        private String smtp;
        private Integer port;
        private boolean tls;
        private String from;
        private String recipients;
        private String subjectPrefix;
        private TlsVersion tlsVersion;
        /**
         * These defaults stay when no source notification carries a strategy or a non-empty file
         * list.
         */
        private NotifyStrategy notifyStrategy = NotifyStrategy.FAILURES;
        private boolean sendAttachment;
        private AttachmentType attachmentType = AttachmentType.LOG;
        private boolean useAuth;
        private String userName;
        private String password;

        Model(EmailNotificationModel source) {
            smtp = source.getServer();
            // A port of zero or less becomes null and shows as an empty field; createModel writes
            // null back as 0.
            port = source.getPort() > 0 ? source.getPort() : null;
            tls = source.isSecure();
            from = source.getFrom();
            recipients = source.getTo();
            maximumAttachmentSize = source.getMaximumAttachmentSize();
            for (NotificationType type : NotificationType.values()) {
                NotificationModel notification = source.getNotifications().get(type);
                // A type the source omits, or whose enabled flag is null, counts as not selected.
                selected.put(type, notification != null && Boolean.TRUE.equals(notification.getEnabled()));
                // Each type, in enum order, overwrites the shared values, so the last type with a
                // strategy wins: if an earlier type says FAILURES and a later type gives another
                // strategy, the later one is kept. The attachment flag and attachment type follow
                // the same rule, and only the first file of a list is kept.
                if (notification != null && notification.getNotify() != null) {
                    notifyStrategy = notification.getNotify();
                }
                if (notification != null && notification.getAttachments() != null) {
                    sendAttachment = notification.getAttachments().isEnabled();
                    List<AttachmentType> files = notification.getAttachments().getFiles();
                    if (files != null && !files.isEmpty()) {
                        attachmentType = files.get(0);
                    }
                }
            }
            AuthenticationModel authentication = source.getAuthenticationModel();
            authDecryptError = authentication.isDecryptionError();
            Optional<CredentialsModel> credentials = authentication.getCredentials();
            // Log-on counts as on exactly when the service returned credentials; the password
            // itself is never read from the source.
            useAuth = credentials.isPresent();
            userName = credentials.map(CredentialsModel::getUsername).orElse(null);
        }

        @Override
        public String getSmtp() {
            return smtp;
        }

        @Override
        public void setSmtp(String smtp) {
            this.smtp = smtp;
        }

        @Override
        public Integer getPort() {
            return port;
        }

        @Override
        public void setPort(Integer intValue) {
            this.port = intValue;
        }

        @Override
        public boolean getTls() {
            return tls;
        }

        @Override
        public void setTls(boolean flag) {
            this.tls = flag;
        }

        @Override
        public String getFrom() {
            return from;
        }

        @Override
        public void setFrom(String emailAddress) {
            this.from = emailAddress;
        }

        @Override
        public String getSubjectPrefix() {
            return subjectPrefix;
        }

        @Override
        public void setSubjectPrefix(String subjectPrefix) {
            this.subjectPrefix = subjectPrefix;
        }

        @Override
        public String getRecipients() {
            return recipients;
        }

        @Override
        public void setRecipients(String recipients) {
            this.recipients = recipients;
        }

        @Override
        public void setNotifyStrategy(NotifyStrategy notifyStrategy) {
            this.notifyStrategy = notifyStrategy;
        }

        @Override
        public NotifyStrategy getNotifyStrategy() {
            return notifyStrategy;
        }

        @Override
        public boolean isSelected(NotificationType notificationType) {
            return selected.get(notificationType);
        }

        @Override
        public void setSelected(NotificationType notificationType, boolean selected) {
            this.selected.put(notificationType, selected);
        }

        @Override
        public boolean getSendAttachment() {
            return sendAttachment;
        }

        @Override
        public void setSendAttachment(boolean flag) {
            this.sendAttachment = flag;
        }

        @Override
        public boolean getUseAuth() {
            return useAuth;
        }

        @Override
        public void setUseAuth(boolean flag) {
            this.useAuth = flag;
        }

        @Override
        public Optional<String> getUserName() {
            // Both this getter and getPassword turn an empty string into an empty Optional, so a
            // blank field reads the same as none.
            return Optional.ofNullable(Strings.emptyToNull(userName));
        }

        @Override
        public void setUserName(String userName) {
            this.userName = userName;
        }

        @Override
        public Optional<String> getPassword() {
            return Optional.ofNullable(Strings.emptyToNull(password));
        }

        @Override
        public void setPassword(String password) {
            this.password = password;
        }

        @Override
        public AttachmentType getAttachmentType() {
            return attachmentType;
        }

        @Override
        public void setAttachmentType(AttachmentType attachmentType) {
            this.attachmentType = attachmentType;
        }

        @Override
        public boolean notificationSelectionIsPresent() {
            // True when at least one type is ticked.
            return selected.containsValue(true);
        }

        /** An empty password keeps the one the service holds. */
        @Override
        public EmailNotificationModel createModel() {
            Map<NotificationType, NotificationModel> notifications = new EnumMap<>(NotificationType.class);
            // The one shared attachment choice becomes a one-file list, and it and the strategy
            // are put on every type, including unticked ones, which go out with enabled set to
            // false.
            AttachmentModel attachments = new AttachmentModel(sendAttachment, List.of(attachmentType));
            selected.forEach((type, on) -> notifications.put(type, new NotificationModel(on, notifyStrategy, attachments)));
            AuthenticationModel.Builder authentication = new AuthenticationModel.Builder();
            // With log-on off, no credentials are set, so the built authentication carries none,
            // whatever user name and password the fields held.
            if (useAuth) {
                authentication.credentials(userName, password);
            }
            // A null port goes out as 0, mirroring how the constructor read it.
            return new EmailNotificationModel(smtp, port == null ? 0 : port, tls, from, recipients, maximumAttachmentSize,
                    notifications, authentication.build());
        }

        @Override
        public boolean hasAuthDecryptError() {
            return authDecryptError;
        }

        @Override
        public TlsVersion getTlsVersion() {
            return tlsVersion;
        }

        @Override
        public void setTlsVersion(TlsVersion tlsVersion) {
            this.tlsVersion = tlsVersion;
        }
    }
}
