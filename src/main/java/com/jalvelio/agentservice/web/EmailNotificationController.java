/*
 * Serves the email notification settings under /notifications/email: whether the feature is
 * supported, the current model, saving a new model and sending a test message. All real work is
 * delegated to the email notification feature service. The controller only turns each outcome into
 * an HttpStatus result and logs failures with messages from the string resource.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.email.EmailNotificationModel;
import com.jalvelio.service.email.EmailNotificationFeatureService;

import java.io.IOException;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/notifications/email")
class EmailNotificationController {
    private static final Logger LOGGER = LoggerFactory.getLogger(EmailNotificationController.class);

    private final EmailNotificationFeatureService emailNotificationFeatureService;
    private final StringResource strRes;
    private final AccountSettingsManager accountSettingsManager;

    @Autowired
    public EmailNotificationController(EmailNotificationFeatureService emailNotificationFeatureService,
                                       StringResource strRes,
                                       AccountSettingsManager accountSettingsManager) {
        this.strRes = strRes;
        this.emailNotificationFeatureService = emailNotificationFeatureService;
        this.accountSettingsManager = accountSettingsManager;
    }

    @RequestMapping(value = "/supported", method = RequestMethod.GET)
    public boolean isEmailNotificationSupported() {
        return emailNotificationFeatureService.isSupported();
    }

    @RequestMapping(method = RequestMethod.GET)
    public EmailNotificationModel getEmailNotificationModel() {
        return emailNotificationFeatureService.getTransferModel(true);
    }

    @RequestMapping(method = RequestMethod.POST)
    public HttpStatus setEmailNotificationModel(@RequestBody EmailNotificationModel model) {
        // Used only to name the saved model in log messages.
        String modelName = "EmailModel.json";
        try {
            emailNotificationFeatureService.setTransferModel(model);
            LOGGER.info(strRes.format("json.updated.disk.0", modelName));
            return HttpStatus.OK;
        } catch (Exception ex) {
            // I/O failures are logged under the json.failed.create.0 message, and any other
            // exception under authentication.failed.encrypt; both return INTERNAL_SERVER_ERROR.
            if (ex instanceof IOException) {
                LOGGER.error(MessageFormat.format(strRes.getString("json.failed.create.0"), modelName), ex);
            } else {
                LOGGER.error(strRes.getString("authentication.failed.encrypt"), ex);
            }
            return HttpStatus.INTERNAL_SERVER_ERROR;
        }
    }

    @RequestMapping(value = "/test", method = RequestMethod.POST)
    public HttpStatus sendTestEmail(@RequestBody EmailNotificationModel model) {
        try {
            // The test uses the posted model, which need not match the saved one, together with
            // the current account info.
            boolean emailSend = emailNotificationFeatureService.sendTestMail(model, accountSettingsManager.getAccountInfo());
            if (emailSend) {
                return HttpStatus.OK;
            }
        } catch (Exception ex) {
            LOGGER.error(strRes.getString("email.not.send"), ex);
        }
        // Reached both when sending returns false, which is not logged, and when it throws.
        return HttpStatus.INTERNAL_SERVER_ERROR;
    }
}
