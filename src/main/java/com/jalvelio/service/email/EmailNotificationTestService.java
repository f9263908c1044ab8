package com.jalvelio.service.email;

import com.jalvelio.account.AccountInfo;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.brand.BrandInformationModel;
import com.jalvelio.common.file.FileService;
import com.jalvelio.dto.email.EmailNotificationModel;

import java.nio.file.Paths;
import java.text.MessageFormat;

import org.thymeleaf.TemplateEngine;

/**
 * Manages sending a test email from the application.
 */
class EmailNotificationTestService {

  private final StringResource stringResource;
  private final BrandInformationModel brandInformationModel;
  private final TemplateEngine templateEngine;
  private final FileService fileService;

  EmailNotificationTestService(StringResource stringResource,
                               BrandInformationModel brandInformationModel,
                               TemplateEngine templateEngine,
                               FileService fileService) {
    this.stringResource = stringResource;
    this.brandInformationModel = brandInformationModel;
    this.templateEngine = templateEngine;
    this.fileService = fileService;
  }

  /**
   * Sends a test mail based on the email configuration and values.
   *
   * @param model       model or values for the configuration
   * @param accountInfo account information
   * @return true if email was sent, otherwise, false
   */
  boolean sendTestMail(EmailNotificationModel model, AccountInfo accountInfo) throws Exception {
    // Fallback values are used so the test template still has a group and name to show.
    String group = accountInfo.getAccountGroup().orElse("test-group");
    String name = accountInfo.getAccountName().orElse("test-name");
    // An empty logDir is enough because a test mail never reads attachment files. A new factory is
    // created here instead of an injected one.
    EmailNotificationSender emailNotificationSender = new EmailNotificationSender(
        model,
        Paths.get(""),
        new EmailNotificationFactory(),
        stringResource,
        brandInformationModel,
        templateEngine,
        fileService);
    // Exceptions raised while building the message reach the caller, whereas connect or send
    // failures come back as false.
    return emailNotificationSender.sendTestMail(group, name,
        MessageFormat.format(stringResource.getString("email.test.subject"),
            brandInformationModel.getBrandLongName()));
  }
}
