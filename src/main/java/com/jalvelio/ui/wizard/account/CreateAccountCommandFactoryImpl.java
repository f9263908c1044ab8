/*
 * Sends the account the wizard collected to the service and turns the reply into a
 * CreateAccountResult. create captures the wizard's models in a command. invoke builds a
 * ConnectAccountRequest from them and posts it to the create or reconnect path. It then waits in
 * runTask, behind a modal progress dialog, for the task's result. The settings transaction is
 * written and committed only on success. Any other outcome shows an error dialog over the parent.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.ConnectAccountSuccess;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.dto.web.ConnectAccountRequest;
import com.jalvelio.dto.web.Extra;
import com.jalvelio.ui.proxy.UiProxyModelContext;
import com.jalvelio.ui.proxy.UiProxyModelDtoTranslator;
import com.jalvelio.ui.rest.RestEndPoint;
import com.jalvelio.ui.settings.EditStoragePlatformSetting;
import com.jalvelio.ui.settings.UiSettingsTransaction;
import com.jalvelio.ui.tasks.RemoteTaskDialog;

import java.awt.Component;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.client.RestTemplate;

/**
 * Creates or reconnects the account through the service: the request starts the service's task,
 * whose end is awaited behind a modal progress dialog.
 */
@org.springframework.stereotype.Component
public class CreateAccountCommandFactoryImpl implements CreateAccountCommandFactory {
    private static final Logger LOGGER = LoggerFactory.getLogger(CreateAccountCommandFactoryImpl.class);

    private final StringResource strRes;
    private final RestTemplate restTemplate;
    private final RestEndPoint restEndPoint;
    private final UiProxyModelDtoTranslator proxyTranslator;
    private final EditStoragePlatformSetting editStoragePlatformSetting;

    @Autowired
    CreateAccountCommandFactoryImpl(StringResource strRes, RestTemplate restTemplate, RestEndPoint restEndPoint,
            UiProxyModelDtoTranslator proxyTranslator, EditStoragePlatformSetting editStoragePlatformSetting) {
        this.strRes = strRes;
        this.restTemplate = restTemplate;
        this.restEndPoint = restEndPoint;
        this.proxyTranslator = proxyTranslator;
        this.editStoragePlatformSetting = editStoragePlatformSetting;
    }

    /**
     * Nothing is read from the models until invoke runs, so later edits to them are sent.
     * isReconnect selects both the request path and what the command's isReconnect reports.
     */
    @Override
    public CreateAccountCommand create(boolean isReconnect, UiSettingsTransaction settings,
            UiProxyModelContext.ProxyModel proxyModel, AccountDetailsModel newAccountDetails, SpSettingsModel spSettings,
            boolean isStorageSettingEditable, Map<String, String> customFields) {
        return new CreateAccountCommand() {
            @Override
            public CreateAccountResult invoke(Component parent) {
                ConnectAccountRequest request = new ConnectAccountRequest();
                // The page's address is "host" or "host:port" (SpSettingsModel); the request names the port apart.
                Matcher server = Pattern.compile("(.+):(\\d+)").matcher(spSettings.getAccountServerName());
                // A trailing colon and digits split off the port. "srv:8080" gives name "srv" and
                // port 8080, and "a:b:80" gives "a:b" and 80 because the first group is greedy.
                // "srv" alone is sent whole with a null port. A digit run too long for an int
                // makes Integer.valueOf throw NumberFormatException out of invoke.
                request.setServerName(server.matches() ? server.group(1) : spSettings.getAccountServerName());
                request.setServerPort(server.matches() ? Integer.valueOf(server.group(2)) : null);
                request.setGroupName(spSettings.getBackupGroupName());
                request.setGroupCreateKey(new String(spSettings.getBackupGroupCreateKey()));
                request.setAccountName(newAccountDetails.getAccountName());
                request.setAccountPassword(new String(newAccountDetails.getPassword()));
                request.setAccountEncryptionKey(new String(newAccountDetails.getEncryptionKey()));
                request.setProxy(proxyTranslator.translateToDto(proxyModel));
                // Each custom field becomes one Extra appended to the request's list, in the map's
                // iteration order.
                customFields.forEach((name, value) -> {
                    Extra extra = new Extra();
                    extra.setName(name);
                    extra.setValue(value);
                    request.getExtra().add(extra);
                });
                TaskResult result = runTask(parent, isReconnect ? "/account/reconnect" : "/account/create", request);
                // Success needs a non-null result whose success object is a ConnectAccountSuccess.
                // Any other outcome, including a null from runTask, takes the error path below.
                if (result != null && result.getSuccess() instanceof ConnectAccountSuccess) {
                    ConnectAccountSuccess success = (ConnectAccountSuccess) result.getSuccess();
                    // The storage-platform setting is written and committed only here, so a failed
                    // attempt leaves the transaction uncommitted.
                    editStoragePlatformSetting.setValue(settings, isStorageSettingEditable);
                    settings.commit();
                    return CreateAccountResult.success(success.getAccountLimit(), success.isAccountRegistered());
                }
                // The service's own error message is preferred. Without a result or an error, the
                // generic failure text is shown.
                String message = result != null && result.getError() != null ? result.getError().getMessage()
                        : strRes.getString("ui.wizard.backup.account.failed");
                JOptionPane.showMessageDialog(parent, message, strRes.getString("ui.wizard.error"), JOptionPane.ERROR_MESSAGE);
                // The exit code is -1 when no error came back, for example after an interrupt or a
                // failed call.
                return CreateAccountResult.error(result != null && result.getError() != null ? result.getError().getExitCode() : -1);
            }

            @Override
            public boolean isReconnect() {
                return isReconnect;
            }
        };
    }

    /** Starts the task and waits for its result behind a modal dialog; null when it could not be followed. */
    private TaskResult runTask(Component parent, String path, ConnectAccountRequest request) {
        // RemoteTaskDialog runs the given post, which returns the task reference as a String, and
        // waits for the task's result. Interruption and execution failures become null for invoke
        // to report.
        try {
            return RemoteTaskDialog.run(restTemplate, restEndPoint, parent, strRes.getString("ui.wizard.backup.account.connecting"),
                    strRes.getString("ui.wizard.backup.account"),
                    () -> restTemplate.postForObject(restEndPoint.getBaseUri() + path, request, String.class));
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that catching the exception cleared, so code further up
            // still sees the interruption.
            Thread.currentThread().interrupt();
            return null;
        } catch (ExecutionException ex) {
            LOGGER.error("Could not connect the account", ex.getCause());
            return null;
        }
    }
}
