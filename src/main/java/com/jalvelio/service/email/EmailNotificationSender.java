package com.jalvelio.service.email;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.brand.BrandInformationModel;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.dto.credentials.CredentialsModel;
import com.jalvelio.dto.email.AttachmentModel;
import com.jalvelio.dto.email.AttachmentType;
import com.jalvelio.dto.email.EmailNotificationModel;
import com.jalvelio.dto.email.NotificationModel;
import com.jalvelio.dto.email.NotificationType;
import com.jalvelio.dto.email.NotifyStrategy;
import com.jalvelio.service.TaskStatus;
import com.google.common.base.CharMatcher;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.Context;

/**
 * Sends email to configured address.
 */
class EmailNotificationSender {
  private static final Logger LOGGER = LoggerFactory.getLogger(EmailNotificationSender.class);
  private final StringResource strRes;
  private final EmailNotificationModel emailNotificationModel;
  private final EmailNotificationFactory emailNotificationFactory;
  private final Path logDir;

  private final BrandInformationModel brandInfo;

  private final TemplateEngine htmlTemplateEngine;

  private final EmailNotificationTemplateAttributes attributes;
  private final FileService fileService;
  /**
   * Running byte total of the files attached to the message being built; setAttributes resets it
   * to zero before each send.
   */
  private final AtomicLong totalSize;

  EmailNotificationSender(EmailNotificationModel emailNotificationModel,
                          Path logDir,
                          EmailNotificationFactory emailNotificationFactory,
                          StringResource strRes,
                          BrandInformationModel brandInfo,
                          TemplateEngine htmlTemplateEngine,
                          FileService fileService) {
    this.emailNotificationModel = emailNotificationModel;
    this.logDir = logDir;
    this.emailNotificationFactory = emailNotificationFactory;
    this.strRes = strRes;
    this.brandInfo = brandInfo;
    this.htmlTemplateEngine = htmlTemplateEngine;
    this.fileService = fileService;
    totalSize = new AtomicLong();
    attributes = new EmailNotificationTemplateAttributes();
  }

  /**
   * Sends an email message with the specified log type and status.
   *
   * @param notificationType type of log to send
   * @param status           task status
   * @param group            account group
   * @param accountName      account name
   */
  void sendMail(NotificationType notificationType, TaskStatus status, String group, String accountName) {

    // An entry for this type is expected here; EmailNotificationService only builds a sender after
    // checking that the notifications map contains the type.
    NotificationModel notificationModel = emailNotificationModel.getNotifications().get(notificationType);
    NotifyStrategy notifyStrategy = notificationModel.getNotify();

    // Callers must filter out NEVER before calling; this check throws outside the try below, so
    // the exception reaches the caller instead of being logged.
    Preconditions.checkState(notifyStrategy != NotifyStrategy.NEVER);

    // Strategy and status ids act as ordered levels: mail goes out only when the status id is at
    // least the strategy id.
    if (status.getId() < notifyStrategy.getId()) {
      // don't send email as the status of the task did not match the email notification selection
      return;
    }
    // Must run before setupEmail, which reads these attributes and the reset size total while
    // building the message.
    setAttributes(status, group, accountName);

    // Failures in formatting, building or sending are logged and not rethrown. A false result from
    // setupEmail has already been logged in sendEmail.
    try {
      // The subject pattern takes the notification type text as {0} and the account name as {1}.
      String subject = MessageFormat.format(strRes.getString(getSubject(status)),
          strRes.getString(notificationType.getStrKey()),
          accountName);
      setupEmail(notificationModel.getAttachments(),
          subject,
          notificationType.getTemplateName());
    } catch (Exception ex) {
      LOGGER.error(
          strRes.getString("email.not.send"),
          ex);
    }
  }

  /**
   * Sends a test email message.
   *
   * @param group       group of test email
   * @param accountName account name
   * @param subject     subject of test email
   * @return true if email sent successfully
   */
  boolean sendTestMail(String group, String accountName, String subject) throws Exception {
    // A test mail always reports COMPLETE and sends no attachments, because the attachment model
    // is disabled and its list is empty.
    setAttributes(TaskStatus.COMPLETE, group, accountName);
    return setupEmail(new AttachmentModel(false, new ArrayList<>()), subject, "email-template-test");
  }

  private void setAttributes(TaskStatus status, String group, String accountName) {
    attributes.setStatus(status);
    attributes.setGroupFull(group);
    attributes.setGroupShort(group);
    attributes.setAccountName(accountName);
    totalSize.set(0);
  }

  /**
   * Sets the email server properties.
   */
  private Properties setupServer() {
    // The factory supplies the base properties, and the SMTP settings below are put on top of
    // them. SMTP auth is turned on only when credentials are present.
    Properties mailServerProperties = emailNotificationFactory.getSystemProperties();
    mailServerProperties.put("mail.smtp.port", emailNotificationModel.getPort());
    mailServerProperties.put("mail.smtp.auth", emailNotificationModel.getAuthenticationModel().getCredentials().isPresent());
    mailServerProperties.put("mail.smtp.starttls.enable", emailNotificationModel.isSecure());
    mailServerProperties.put("mail.smtp.ssl.checkserveridentity", "true");

    return mailServerProperties;
  }

  /**
   * Constructs a mail message for the given task and the recipient specified
   * for the task.
   *
   * @return true if email sent successfully, false otherwise
   */
  private boolean setupEmail(AttachmentModel attachments,
                             String subject,
                             String templateName) throws MessagingException {

    // Get system properties
    Properties mailServerProperties = setupServer();

    // Get the mail session
    Session mailSession = emailNotificationFactory.getSession(mailServerProperties);

    // Construct the mail message
    MimeMessage mimeMessage = emailNotificationFactory.getMimeMessage(mailSession);
    // The addresses come from ';' or ',' separated strings. Invalid entries are skipped, so an
    // empty array is possible.
    mimeMessage.addRecipients(Message.RecipientType.TO, getAddresses(emailNotificationModel.getTo()));
    mimeMessage.addFrom(getAddresses(emailNotificationModel.getFrom()));
    mimeMessage.setSubject(subject);

    Multipart multipart = emailNotificationFactory.getMultiPart();
    BodyPart messageBodyPart = emailNotificationFactory.getMimeBodyPart();

    // Attachments are added before the template is rendered because each attempt records its
    // outcome in attributes, which the template reads. The HTML body part therefore follows the
    // attachments in the multipart.
    addAttachments(attachments,
        addAttachmentBody(multipart));

    Context ctx = new Context();
    ctx.setVariable("model", attributes);
    ctx.setVariable("brand", brandInfo);
    // The template name gets the English locale suffix, so "email-template-test" is resolved as
    // "email-template-test-en".
    String content = htmlTemplateEngine.process(templateName + "-" + Locale.ENGLISH, ctx);
    messageBodyPart.setContent(content, "text/html");
    // add to multipart
    multipart.addBodyPart(messageBodyPart);
    mimeMessage.setContent(multipart);

    // send message to transport
    return sendEmail(mailSession, mimeMessage);
  }

  /**
   * Adds the specified attachments to the multipart.
   *
   * @param model    attachments to be added
   * @param consumer adds files as attachments to the email
   */
  private void addAttachments(AttachmentModel model, Consumer<AttachmentType> consumer) {
    // With attachments disabled, no files are added and no attachment outcomes are recorded for
    // the template.
    if (!model.isEnabled()) {
      return;
    }

    model.getFiles()
        .forEach(consumer);
  }

  /**
   * Adds attachment to the multipart object.
   */
  private Consumer<AttachmentType> addAttachmentBody(Multipart multipart) {
    // An attachment that could not be built yields an empty Optional and is left out.
    return type -> addAttachment(type).ifPresent(
        addAttachmentFile(multipart));
  }

  /**
   * Adds the file to the attachment being built.
   *
   * @param multipart Multipart attachment object.
   */
  private Consumer<BodyPart> addAttachmentFile(Multipart multipart) {
    // A failure to add one part is logged and does not stop the other attachments or the send.
    return part -> {
      try {
        multipart.addBodyPart(part);
      } catch (MessagingException ex) {
        LOGGER.error(strRes.getString("email.failed.add.multipart"), ex);
      }
    };
  }

  /**
   * Gets the transportable object from the mail session and mail message and
   * sends the email.
   */
  private boolean sendEmail(Session mailSession, MimeMessage generateMailMessage)
      throws MessagingException {

    // The transport is closed in finally whatever the outcome, and a MessagingException thrown by
    // close still reaches the caller. Connect and send failures return false; other exceptions
    // propagate.
    Transport transport = emailNotificationFactory.getTransport(mailSession);
    Address[] allRecipients = generateMailMessage.getAllRecipients();
    try {
      if (emailNotificationModel.getAuthenticationModel().getCredentials().isPresent()) {
        CredentialsModel cred = emailNotificationModel.getAuthenticationModel().getCredentials().get();
        transport.connect(emailNotificationModel.getServer(), cred.getUsername(), cred.getPassword());
      } else {
        // With no credentials, connect is called with a null user and password.
        transport.connect(emailNotificationModel.getServer(), null, null);
      }

      // Send the message
      transport.sendMessage(generateMailMessage, allRecipients);
      LOGGER.info(MessageFormat.format(
          strRes.getString("email.successful.send.0"),
          Arrays.toString(allRecipients)));
    } catch (MessagingException ex) {
      LOGGER.error(Issue.error("email.failed.send.0", Arrays.toString(allRecipients)).format(strRes),
          ex);
      return false;
    } finally {
      transport.close();
    }
    return true;
  }

  /**
   * Converts emails string, delimited by ";" or "," to an internet address
   * array. Invalid addresses are logged and skipped.
   *
   * @param emailsString a string that either separates the emails by a
   *                     semi-colon or comma
   * @return an array of internet address objects
   */
  private InternetAddress[] getAddresses(String emailsString) throws AddressException {
    Splitter splitter = Splitter.on(CharMatcher.anyOf(";,"))
        .omitEmptyStrings();
    Iterable<String> emails = splitter.split(emailsString);
    List<InternetAddress> addresses = Lists.newArrayList();
    for (String email : emails) {
      try {
        email = email.trim();
        addresses.add(new InternetAddress(email));
      } catch (AddressException ex) {
        LOGGER.error(Issue.error("email.invalid.not.adding.0", email).format(strRes), ex);
      }
    }
    return addresses.toArray(new InternetAddress[addresses.size()]);
  }

  /**
   * Creates the attachment body part for the given attachment type.
   *
   * @param attachmentType type of attachment
   */
  private Optional<BodyPart> addAttachment(AttachmentType attachmentType) {
    // The extension is appended to the absolute logDir string, not resolved inside it. A logDir of
    // /logs/run1 with ".log" gives /logs/run1.log.
    String filename = logDir.toAbsolutePath().toString();
    Path filePath = Paths.get(filename + attachmentType.getExtension());
    DataSource source = new FileDataSource(filePath.toFile());
    return getAttachmentBodyPart(attachmentType, filePath, source);
  }

  /**
   * Adds an optional attachment part to send with the email message. If the file fits within the
   * maximum attachment size, then it will be added to the email.
   *
   * @param attachmentType file type for the attachment
   * @param filePath       path for the attachment look up
   * @param source         source data of the attachment
   * @return optional body part for the attachment
   */
  private Optional<BodyPart> getAttachmentBodyPart(AttachmentType attachmentType, Path filePath, DataSource source) {
    Path fileName = filePath.toAbsolutePath().getFileName();
    try {
      // The limit is strict. With a maximum of 10 and 4 bytes already attached, a 6-byte file is
      // rejected (4+6 is not below 10), while a 5-byte file is accepted.
      long fileSize = fileService.size(filePath);
      if (totalSize.get() + fileSize < emailNotificationModel.getMaximumAttachmentSize()) {
        attributes.addAttachment(attachmentType, true);

        // Construct the message
        BodyPart attachBodyPart = emailNotificationFactory.getMimeBodyPart();
        attachBodyPart.setDataHandler(new DataHandler(source));
        // The display name uses the last element of logDir plus the display extension, independent
        // of the on-disk extension.
        attachBodyPart.setFileName(logDir.getFileName() + attachmentType.getDisplayExtension());
        // The size is counted only once the part has been built.
        totalSize.getAndAdd(fileSize);
        return Optional.of(attachBodyPart);
      }
    } catch (IOException ex) {
      // On a read or MIME failure, nothing is recorded in the template attributes.
      LOGGER.error(Issue.error("email.fail.read.size")
          .format(strRes), ex);
      return Optional.empty();
    } catch (MessagingException ex) {
      LOGGER.error(Issue.error("email.failed.add.attachment.0", attachmentType.name())
          .format(strRes), ex);
      return Optional.empty();
    }

    // not attached to message!
    LOGGER.error(Issue.error("email.attachment.0.large",
        fileName.toString())
        .format(strRes));
    LOGGER.error(Issue.error("email.failed.add.attachment.0",
        attachmentType.name())
        .format(strRes));
    attributes.addAttachment(attachmentType, false);
    return Optional.empty();
  }

  /**
   * Gets the subject key based on the task status.
   *
   * @return string for the subject of the email message
   */
  private String getSubject(TaskStatus taskStatus) {
    switch (taskStatus) {
      case COMPLETE:
        return "email.0.subject.1.complete";
      case WARNINGS:
        return "email.0.subject.1.warnings";
      case FAILED:
        return "email.0.subject.1.failed";
      default:
        return "";
    }
  }

  /**
   * Equality and the hash use only the model and logDir. Collaborators and per-send state are
   * ignored.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    EmailNotificationSender that = (EmailNotificationSender) o;

    if (emailNotificationModel != null ? !emailNotificationModel.equals(that.emailNotificationModel) : that.emailNotificationModel != null) {
      return false;
    }
    return logDir != null ? logDir.equals(that.logDir) : that.logDir == null;

  }

  @Override
  public int hashCode() {
    int result = emailNotificationModel != null ? emailNotificationModel.hashCode() : 0;
    result = 31 * result + (logDir != null ? logDir.hashCode() : 0);
    return result;
  }
}
