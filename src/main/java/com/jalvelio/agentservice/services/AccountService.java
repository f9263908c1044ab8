/*
 * Handles account operations for the agent: queuing a settings-retrieval task, checking a password
 * or encryption key against the storage platform with a locally stored value as fallback, and
 * patching account properties through the account manager. Every online check calls
 * storagePlatformProvider.get with the current setting store instead of keeping a platform in a
 * field. The password is always tested online first, while the key is tested in the order the
 * caller picks. The inner TaskLogFactory hands the retrieve-settings task a new log configuration
 * each time it asks and remembers that configuration's memory log.
 */
package com.jalvelio.agentservice.services;

import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.account.ConnectAccountService;
import com.jalvelio.agentservice.account.RetrieveSettingsTask;
import com.jalvelio.agentservice.cloud.SSAccountManagerProvider;
import com.jalvelio.agentservice.cloud.StoragePlatformProvider;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.SSAccountManager;
import com.jalvelio.cloud.StoragePlatform;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.StringResource;
import com.jalvelio.agentservice.account.AccountRequiredException;
import com.jalvelio.service.tasks.TaskLog;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.jalvelio.service.tasks.TaskLogConfigurationFactory;
import com.jalvelio.storageplatform.AccountPropertiesService;
import com.talrotro.telemetry.TelemetrySessionProvider;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The first interface shares this class's simple name, so it is written with its fully qualified
 * name.
 */
@Component
public class AccountService implements com.jalvelio.service.account.AccountService, AccountPropertiesService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AccountService.class);

    private final TelemetrySessionProvider telemetrySessionProvider;
    private final StringResource strRes;
    private final TaskExecutor executor;
    private final AccountSettingsManager accountSettingsManager;
    private final StoragePlatformProvider storagePlatformProvider;
    private final TaskLogConfigurationFactory taskMemoryLogConfigurationFactory;
    private final ConnectAccountService connectAccountService;
    private final SSAccountManagerProvider ssAccountManagerProvider;

    @Autowired
    AccountService(TelemetrySessionProvider telemetrySessionProvider, StringResource strRes, TaskExecutor executor, AccountSettingsManager accountSettingsManager, StoragePlatformProvider storagePlatformProvider, TaskLogConfigurationFactory taskMemoryLogConfigurationFactory, ConnectAccountService connectAccountService, SSAccountManagerProvider ssAccountManagerProvider) {
        this.telemetrySessionProvider = telemetrySessionProvider;
        this.strRes = strRes;
        this.executor = executor;
        this.accountSettingsManager = accountSettingsManager;
        this.storagePlatformProvider = storagePlatformProvider;
        this.taskMemoryLogConfigurationFactory = taskMemoryLogConfigurationFactory;
        this.connectAccountService = connectAccountService;
        this.ssAccountManagerProvider = ssAccountManagerProvider;
    }

    /**
     * A telemetry session is fetched per call and handed to the new task together with the connect
     * service.
     */
    public String retrieveSettings() {
        // Queues the task and returns its id at once. Each task gets its own TaskLogFactory.
        String taskId = executor.executeTask(new RetrieveSettingsTask(telemetrySessionProvider.get(), strRes, new TaskLogFactory(), connectAccountService));
        LOGGER.info(strRes.format("retrieve.settings.task.queued.id", taskId));
        return taskId;
    }

    /**
     * Tries the storage platform first, and a password it accepts is also saved locally. The local
     * copy is used only when the platform cannot be reached, not when it rejects the password.
     * AccountRequiredException from getCredentials propagates.
     */
    public boolean validateAccountPassword(final String password) throws AccountRequiredException {
        try {
            LOGGER.info("Testing against online password");
            AccountCredentials credentials = accountSettingsManager.getCredentials();
            StoragePlatform storagePlatform = storagePlatformProvider.get(accountSettingsManager.getSettingStore());
            boolean passwordValid = storagePlatform.getAccountManager().testAccountPassword(password, credentials);
            if (passwordValid) {
                // Keeping the local copy current means a later offline check through
                // validateLocalAccountPassword accepts the same password.
                updateLocalPassword(password);
            }
            return passwordValid;
        } catch (IOException | StoragePlatformException ex) {
            LOGGER.warn("Could not test account password against the storage platform", ex);
            return validateLocalAccountPassword(password);
        }
    }

    private boolean validateLocalAccountPassword(final String password) {
        LOGGER.info("Testing against local password");
        Optional<String> accountPassword = accountSettingsManager.getAccountInfo().getAccountPassword();
        // Returns false when no password is stored locally.
        return accountPassword.map(password::equals).orElse(false);
    }

    /**
     * Both orders read the stored credentials first, so without an account this throws
     * AccountRequiredException instead of returning false.
     */
    public boolean validateEncryptionKey(String key, boolean checkOnlineFirst) throws AccountRequiredException {
        return checkOnlineFirst ? validateEncryptionKeyOnlineFirst(key) : validateEncryptionKeyLocalFirst(key);
    }

    /**
     * An IO or platform failure falls back to the local key. A key the platform rejects is not
     * checked locally.
     */
    private boolean validateEncryptionKeyOnlineFirst(String key) throws AccountRequiredException {
        // Read before the try, so AccountRequiredException propagates and is never handled as a
        // platform failure.
        AccountCredentials localCredentials = accountSettingsManager.getCredentials();
        try {
            // Pairs the stored account id with the candidate key, so only the key is tested.
            AccountCredentials testCredentials = new AccountCredentials(localCredentials.getAccountId(), key);
            return validateOnlineEncryptionKey(testCredentials);
        } catch (IOException | StoragePlatformException ex) {
            LOGGER.warn(strRes.getString("account.encryption.key.validation.sp.failed"), ex);
            return validateLocalEncryptionKey(key, localCredentials);
        }
    }

    /**
     * A local match returns true without contacting the platform. Otherwise the platform decides,
     * and a communication failure counts as invalid.
     */
    private boolean validateEncryptionKeyLocalFirst(String key) throws AccountRequiredException {
        AccountCredentials localCredentials = accountSettingsManager.getCredentials();
        LOGGER.info(strRes.getString("account.encryption.key.validation.local"));
        if (validateLocalEncryptionKey(key, localCredentials)) {
            return true;
        }
        try {
            AccountCredentials testCredentials = new AccountCredentials(localCredentials.getAccountId(), key);
            return validateOnlineEncryptionKey(testCredentials);
        } catch (IOException | StoragePlatformException ex) {
            LOGGER.warn(strRes.getString("account.encryption.key.validation.sp.failed"), ex);
            // No local retry here, since the local key was already compared above and did not
            // match.
            return false;
        }
    }

    private boolean validateOnlineEncryptionKey(AccountCredentials testCredentials) throws IOException, StoragePlatformException {
        LOGGER.info(strRes.getString("account.encryption.key.validation.sp"));
        // The platform is obtained per call from the account's setting store rather than cached in
        // this class.
        StoragePlatform storagePlatform = storagePlatformProvider.get(accountSettingsManager.getSettingStore());
        return storagePlatform.getAccountManager().testEncryptionKey(testCredentials);
    }

    private boolean validateLocalEncryptionKey(String key, AccountCredentials localCredentials) {
        // The stored key is the receiver of equals, so a null candidate key gives false as long as
        // a key is stored.
        LOGGER.info(strRes.getString("account.encryption.key.validation.local"));
        // Exact string comparison against the locally stored key.
        return localCredentials.getEncryptionKey().equals(key);
    }

    private void updateLocalPassword(final String password) {
        LOGGER.info("Updating account password on local disk");
        accountSettingsManager.setPassword(password);
    }

    /**
     * Without account credentials the patch is skipped silently.
     */
    @Override
    public void patchProperties(Map<String, Optional<Object>> properties) {
        // Declared outside the try so the credentials can be passed on after it.
        AccountCredentials credentials;
        try {
            credentials = accountSettingsManager.getCredentials();
        } catch (AccountRequiredException ex) {
            return;
        }
        patchProperties(properties, credentials);
    }

    @Override
    public void patchProperties(Map<String, Optional<Object>> properties, AccountCredentials credentials) {
        // Failures are logged and swallowed, so neither overload tells its caller whether the
        // patch reached the platform.
        try {
            LOGGER.info(strRes.getString("account.properties.patch"));
            // A manager is taken from the provider on each patch rather than held by this service.
            SSAccountManager ssAccountManager = ssAccountManagerProvider.get();
            ssAccountManager.patchProperties(properties, credentials);
        } catch (IOException | StoragePlatformException ex) {
            LOGGER.error(strRes.getString("account.properties.patch.failed"), ex);
        }
    }

    /**
     * Keeps the memory log of the most recent create() call. Before the first create(), an empty
     * log is returned instead of null.
     */
    private class TaskLogFactory implements RetrieveSettingsTask.TaskLogFactory {
        /**
         * Replaced on each create(), so the log of an earlier configuration is no longer reachable
         * through this factory.
         */
        private TaskLog memoryLog = null;

        @Override
        public TaskLogConfiguration create() {
            // One configuration per call; the task decides how often it asks, and getMemoryLog
            // always follows the latest.
            TaskLogConfiguration configuration = taskMemoryLogConfigurationFactory.create();
            memoryLog = configuration.getMemoryLog();
            return configuration;
        }

        @Override
        public TaskLog getMemoryLog() {
            if (memoryLog == null) {
                return TaskLog.empty();
            }
            return memoryLog;
        }
    }
}
