/*
 * Gathers everything needed to send notification mails into one immutable object, which Jackson
 * reads through the annotated constructor. The constructor replaces a missing notifications map
 * with an empty one and a missing authentication with an empty built AuthenticationModel, so
 * neither getter returns null. Builder copies an existing model, lets the sender and the log-on be
 * replaced, and produces a new model, building the authentication part afresh each time.
 */
package com.jalvelio.dto.email;

import com.jalvelio.dto.AuthenticationModel;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * The e-mail notification settings: the SMTP server and its log-on, the addresses, the largest
 * total size of attached logs, and what to send for each kind of task. Built through
 * {@link Builder}, which can replace the plain or the encrypted credentials.
 */
public class EmailNotificationModel {

    private final String server;
    private final int port;
    private final boolean secure;
    private final String from;
    private final String to;
    private final long maximumAttachmentSize;
    /**
     * One entry per task type; a type without an entry has no settings here, so a lookup for it
     * returns null.
     */
    private final Map<NotificationType, NotificationModel> notifications;
    private final AuthenticationModel authenticationModel;

    @JsonCreator
    public EmailNotificationModel(@JsonProperty("server") String server,
                                  @JsonProperty("port") int port,
                                  @JsonProperty("secure") boolean secure,
                                  @JsonProperty("from") String from,
                                  @JsonProperty("to") String to,
                                  @JsonProperty("maximumAttachmentSize") long maximumAttachmentSize,
                                  @JsonProperty("notifications") Map<NotificationType, NotificationModel> notifications,
                                  @JsonProperty("authenticationModel") AuthenticationModel authenticationModel) {
        this.server = server;
        this.port = port;
        this.secure = secure;
        this.from = from;
        this.to = to;
        this.maximumAttachmentSize = maximumAttachmentSize;
        // The empty map from Collections is immutable, so callers cannot add to a model built
        // without notifications.
        this.notifications = notifications != null ? notifications : Collections.emptyMap();
        this.authenticationModel = authenticationModel != null ? authenticationModel : new AuthenticationModel.Builder().build();
    }

    public String getServer() {
        return server;
    }

    public int getPort() {
        return port;
    }

    public boolean isSecure() {
        return secure;
    }

    /** The sender address or addresses, comma separated. */
    public String getFrom() {
        return from;
    }

    /** The recipient addresses, comma separated. */
    public String getTo() {
        return to;
    }

    public long getMaximumAttachmentSize() {
        return maximumAttachmentSize;
    }

    public Map<NotificationType, NotificationModel> getNotifications() {
        return notifications;
    }

    public AuthenticationModel getAuthenticationModel() {
        return authenticationModel;
    }

    public static class Builder {
        private String server;
        private int port;
        private boolean secure;
        private String from;
        private String to;
        private long maximumAttachmentSize;
        /**
         * An EnumMap keeps its keys in the declaration order of NotificationType.
         */
        private Map<NotificationType, NotificationModel> notifications = new EnumMap<>(NotificationType.class);
        private AuthenticationModel.Builder authentication = new AuthenticationModel.Builder();

        public Builder() {
        }

        public Builder(EmailNotificationModel source) {
            this.server = source.server;
            this.port = source.port;
            this.secure = source.secure;
            this.from = source.from;
            this.to = source.to;
            this.maximumAttachmentSize = source.maximumAttachmentSize;
            // The source's map is reused, not copied, so the built model and the source share one
            // map instance.
            this.notifications = source.notifications;
            // Seeding the authentication builder from the source keeps the source's log-on unless
            // credentials or credentialsEncrypted is called.
            this.authentication = new AuthenticationModel.Builder(source.authenticationModel);
        }

        /**
         * Only the sender and the log-on have setters. Server, port, secure, to and the size limit
         * keep the values copied from the source, or null, 0 and false with the no-argument
         * constructor.
         */
        public Builder from(String from) {
            this.from = from;
            return this;
        }

        /** The plain log-on; null removes it. */
        public Builder credentials(CredentialsModel credentials) {
            this.authentication.credentials(credentials);
            return this;
        }

        /** The stored, encrypted log-on; null removes it. */
        public Builder credentialsEncrypted(String credentialsEncrypted) {
            this.authentication.credentialsEncrypted(credentialsEncrypted);
            return this;
        }

        /**
         * authentication.build() runs on every call, so each built model gets its own
         * AuthenticationModel from the builder's state at that moment.
         */
        public EmailNotificationModel build() {
            return new EmailNotificationModel(server, port, secure, from, to, maximumAttachmentSize, notifications,
                    authentication.build());
        }
    }
}
