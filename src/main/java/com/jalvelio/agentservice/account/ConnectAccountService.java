/*
 * Creates a new backup account or reconnects to an existing one on a storage platform, and
 * refreshes settings for the account already configured. A caller gets a Connector bound to two
 * progress sinks and a telemetry session, then calls connect. connect validates the entered
 * details, opens an account connection, creates or looks up the account, and hands the resulting
 * connection settings to a callback. That callback saves proxy and account settings and creates
 * the data and log folders. Every outcome, including caught I/O and platform failures, is returned
 * as a Result holding exactly one of Error or Success.
 */
package com.jalvelio.agentservice.account;

import com.jalvelio.account.BackupAccountCheckException;
import com.jalvelio.agentservice.cloud.HttpClientFactory;
import com.jalvelio.agentservice.cloud.StoragePlatformProvider;
import com.jalvelio.cloud.Account;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.AccountCredentialsEx;
import com.jalvelio.cloud.AccountNotFoundException;
import com.jalvelio.cloud.ConnectionService;
import com.jalvelio.cloud.ApplicationInsightsInfo;
import com.jalvelio.cloud.RetryManager;
import com.jalvelio.cloud.StoragePlatform;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.account.BackupAccountResolverFactory;
import com.jalvelio.service.account.ConnectionSettings;
import com.jalvelio.service.locations.Locations;
import com.jalvelio.service.proxy.ProxyModel;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.progress.Progress;
import com.jalvelio.shared.settings.BackupAccountLimitSetting;
import com.jalvelio.shared.settings.BackupLastCreatedSetting;
import com.jalvelio.shared.settings.BackupRetryFailedSetting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.talrotro.telemetry.ApplicationInsightsLoggerSettings;
import com.talrotro.telemetry.ApplicationInsightsSettings;
import com.talrotro.telemetry.TelemetrySession;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
public class ConnectAccountService {

  /**
   * Codes 42 to 47 tell which entered field failed validation in connect; each is paired with a
   * fixed message text rather than a localized one.
   */
  static final int ERROR_INVALID_ACCOUNT_NAME = 42;
  static final int ERROR_INVALID_ACCOUNT_PASSWORD = 43;
  static final int ERROR_INVALID_ACCOUNT_ENC_KEY = 44;
  static final int ERROR_INVALID_GROUP_NAME = 45;
  static final int ERROR_INVALID_GROUP_CREATE_KEY = 46;
  static final int ERROR_INVALID_PLATFORM_ADDRESS = 47;
  /**
   * Catch-all code for communication failures and backup account check failures; the create task
   * shows its message directly instead of looking up a per-code text.
   */
  static final int ERROR_OTHER = -6;

  /**
   * Returned when an InterruptedIOException ends the attempt, which is reported as interrupted by
   * the user.
   */
  static final int ERROR_INTERRUPTED = -12;

  private static final Logger LOGGER = LoggerFactory.getLogger(ConnectAccountService.class);

  private final StringResource strRes;
  private final StoragePlatformProvider storagePlatformProvider;
  private final AccountSettingsManager accountSettingsManager;
  private final Locations locations;
  private final BackupAccountLimitSetting backupAccountLimitSetting;
  private final BackupLastCreatedSetting backupLastCreatedSetting;
  private final BackupRetryFailedSetting backupRetryFailedSetting;
  private BackupAccountResolverFactory backupAccountResolverFactory;

  @Autowired
  public ConnectAccountService(
      StringResource strRes,
      StoragePlatformProvider storagePlatformProvider,
      AccountSettingsManager accountSettingsManager,
      Locations locations,
      BackupAccountLimitSetting backupAccountLimitSetting,
      BackupLastCreatedSetting backupLastCreatedSetting,
      BackupRetryFailedSetting backupRetryFailedSetting,
      BackupAccountResolverFactory backupAccountResolverFactory) {
    this.strRes = strRes;
    this.storagePlatformProvider = storagePlatformProvider;
    this.accountSettingsManager = accountSettingsManager;
    this.locations = locations;
    this.backupAccountLimitSetting = backupAccountLimitSetting;
    this.backupLastCreatedSetting = backupLastCreatedSetting;
    this.backupRetryFailedSetting = backupRetryFailedSetting;
    this.backupAccountResolverFactory = backupAccountResolverFactory;
  }

  /**
   * Each connector carries its own progress sinks and telemetry session, so one attempt reports to
   * its own task while sharing this service's collaborators.
   */
  Connector createConnector(
      Progress totalProgress, Progress currentProgress, TelemetrySession telemetrySession) {
    return new Connector(totalProgress, currentProgress, telemetrySession);
  }

  /**
   * Inner class, so it reads the enclosing service's string resources, settings manager, locations
   * and platform provider directly.
   */
  class Connector {
    private final Progress totalProgress;
    private final Progress currentProgress;
    private final TelemetrySession telemetrySession;

    Connector(
        Progress totalProgress, Progress currentProgress, TelemetrySession telemetrySession) {
      this.totalProgress = totalProgress;
      this.currentProgress = currentProgress;
      this.telemetrySession = telemetrySession;
    }

    private Progress getTotalProgress() {
      return totalProgress;
    }

    private Progress getCurrentProgress() {
      return currentProgress;
    }

    /**
     * Titles go to the total progress, while logInfo and logWarn write to the current progress;
     * all three also log the text. Keys are resolved through strRes and filled by MessageFormat,
     * so the arguments replace {0}-style placeholders.
     */
    private void logTitle(String key, Object... args) {
      String message = MessageFormat.format(strRes.getString(key), args);
      getTotalProgress().setMessage(message);
      LOGGER.info(message);
    }

    private void logInfo(String key, Object... args) {
      String message = MessageFormat.format(strRes.getString(key), args);
      getCurrentProgress().setMessage(message);
      LOGGER.info(message);
    }

    @SuppressWarnings("SameParameterValue")
    private void logWarn(Throwable cause, String key, Object... args) {
      String message = MessageFormat.format(strRes.getString(key), args);
      getCurrentProgress().setMessage(message);
      if (cause != null) {
        LOGGER.warn(message, cause);
      } else {
        LOGGER.warn(message);
      }
    }

    /**
     * Persists the outcome of a successful platform call and builds the Success result. A failed
     * proxy save is only warned about and does not stop the account settings from being saved.
     */
    private Result saveSettings(
        ConnectAccountProxyModelSetter accountProxyModelSetter,
        ConnectionSettings connectionSettings,
        ProxyModel proxy,
        Optional<Account> account)
        throws IOException {

      final boolean proxySaveResult = accountProxyModelSetter.setProxyModel(proxy);
      if (proxySaveResult) {
        logInfo("account.proxy.settings.saved.successfully");
      } else {
        logWarn(null, "account.proxy.settings.error.during.save.0", proxy);
      }

      // An empty account (one created but not read back) saves only the connection settings.
      accountSettingsManager.saveOnCreateOrReconnect(account, connectionSettings);

      // Must run after saveOnCreateOrReconnect, because it persists the store and derives the
      // folder paths from it.
      afterAccountSaved();

      logInfo("account.settings.saved.successfully");

      // The account server reported here is the host:port string placed in the connection
      // settings, and the limit is read after the store has been saved.
      return new Result(
          new Success(
              connectionSettings.getAccountServer(),
              connectionSettings.getAccountId(),
              account,
              getAccountLimit(accountSettingsManager.getSettingStore())));
    }

    /**
     * Clears the last-created and retry-failed backup settings so the new or reconnected account
     * starts without that earlier state, then saves the store before creating the folders.
     */
    private void afterAccountSaved() throws IOException {
      SettingStore settingStore = accountSettingsManager.getSettingStore();

      backupLastCreatedSetting.reset(settingStore);
      backupRetryFailedSetting.reset(settingStore);

      accountSettingsManager.saveSettingsStore();

      // Folders for Account Data (database) and Account Logs need to be created
      makeDirectories(accountSettingsManager.getSettingStore());
    }

    /**
     * Re-resolves the account already configured, with no validation and no saving, and reports
     * the main account server host of the resolved platform. A new CancellationToken is made for
     * each call, and no code here cancels it.
     */
    Result updateSettings() {
      try {
        CancellationToken cancellationToken = new CancellationToken();
        SettingStore settingStore = accountSettingsManager.getSettingStore();
        BackupAccountResolver backupAccountResolver =
            backupAccountResolverFactory.builder().cancellationToken(cancellationToken).build();
        BackupAccountResolver.Result result = backupAccountResolver.resolve();
        return new Result(
            new Success(
                result.getStoragePlatform().getMainAccountServerHost(),
                result.getAccount().getId(),
                Optional.of(result.getAccount()),
                getAccountLimit(settingStore)));
      } catch (BackupAccountCheckException e) {
        // Backup account check failures keep their own message but are reported under the
        // catch-all code.
        return Result.error(ERROR_OTHER, e.getMessage());
      } catch (InterruptedIOException ex) {
        // This handler must stay ahead of the IOException one, because InterruptedIOException is a
        // subclass of IOException.
        return Result.error(
            ERROR_INTERRUPTED,
            strRes.format("account.connect.interrupted.by.user"),
            ex);
      } catch (StoragePlatformException ex) {
        // An HTTP 401 from the platform also posts the unauthorized settings event through the
        // settings manager; the error is then returned with the platform's own code.
        if (HttpStatus.UNAUTHORIZED.value() == ex.getStatus()) {
          accountSettingsManager.postUnauthorizedSettingsRetrieveEvent();
        }
        return Result.error(ex.getCode(), ex.getMessage(), ex);
      } catch (IOException ex) {
        // The shown text comes from the innermost cause, or from its simple class name when it has
        // no message, e.g. a SocketTimeoutException with a null message yields the text
        // SocketTimeoutException.
        Throwable rootCause = Throwables.getRootCause(ex);
        String msg =
            (rootCause.getMessage() == null)
                ? rootCause.getClass().getSimpleName()
                : rootCause.getMessage();
        return Result.error(
            ERROR_OTHER,
            strRes.format("account.connect.communications.error", msg),
            ex);
      }
    }

    /**
     * @param proxyModelFeatureService service to work with proxy model
     * @param accountDetails configuration for account creation or reconnection
     * @param reconnect flag if account is reconnected or created
     */
    public Result connect(
        ConnectAccountProxyModelSetter proxyModelFeatureService,
        AccountDetails accountDetails,
        boolean reconnect) {
      // Assigned only on the default branch; every other path returns early.
      Result result;
      try {
        // The title joins group and account with a backslash, e.g. group sales and account pc1
        // give sales\pc1.
        if (!reconnect) {
          logTitle(
              "creating.account",
              accountDetails.getBackupGroupName() + "\\" + accountDetails.getAccountName());
        } else {
          logTitle(
              "reconnecting.account",
              accountDetails.getBackupGroupName() + "\\" + accountDetails.getAccountName());
        }

        // The last argument is true only when creating. validate returns a single response, so at
        // most one field problem is reported per attempt.
        AccountDetailsValidationResponse response =
            AccountDetailsValidation.validate(
                accountDetails.getAccountServerName(),
                accountDetails.getBackupGroupName(),
                accountDetails.getBackupGroupCreateKey(),
                accountDetails.getAccountName(),
                accountDetails.getAccountPassword(),
                accountDetails.getEncryptionKey(),
                !reconnect);

        switch (response) {
          case ACCOUNT_NAME_LONG:
          case ACCOUNT_NAME_NULL:
          case ACCOUNT_NAME_SHORT:
            return Result.error(ERROR_INVALID_ACCOUNT_NAME, "ACCOUNT_CONNECT_Invalid_account_name");

          case ACCOUNT_PASSWORD_LONG:
          case ACCOUNT_PASSWORD_NULL:
          case ACCOUNT_PASSWORD_SHORT:
            return Result.error(
                ERROR_INVALID_ACCOUNT_PASSWORD, "ACCOUNT_CONNECT_Invalid_account_password");

          case ACCOUNT_KEY_LONG:
          case ACCOUNT_KEY_NULL:
          case ACCOUNT_KEY_SHORT:
            return Result.error(
                ERROR_INVALID_ACCOUNT_ENC_KEY, "ACCOUNT_CONNECT_Invalid_encryption_key");

          case GROUP_NAME_LONG:
          case GROUP_NAME_NULL:
          case GROUP_NAME_SHORT:
            return Result.error(ERROR_INVALID_GROUP_NAME, "ACCOUNT_CONNECT_Invalid_group_name");

          case GROUP_KEY_LONG:
          case GROUP_KEY_NULL:
          case GROUP_KEY_SHORT:
            return Result.error(
                ERROR_INVALID_GROUP_CREATE_KEY, "ACCOUNT_CONNECT_Invalid_group_create_key");

          case SERVER_NAME_LONG:
          case SERVER_NAME_NULL:
          case SERVER_NAME_SHORT:
            return Result.error(
                ERROR_INVALID_PLATFORM_ADDRESS, "ACCOUNT_CONNECT_Invalid_server_address");

          // Any response not listed above goes on to the platform.
          default:
            // Both the create and reconnect paths call this callback once they have connection
            // settings; it runs before the connection below is closed.
            AccountConnectedCallback commitAccount = (connectionSettings, proxy, account) -> {
              if (!reconnect) {
                logInfo("account.created.successfully.on.storage.platform");
              } else {
                logInfo("account.reconnected.successfully.on.storage.platform");
              }

              return saveSettings(proxyModelFeatureService, connectionSettings, proxy, account);
            };

            // The connection of this attempt is stopped when it ends.
            try (HttpClientFactory connection = storagePlatformProvider.createAccountConnection(accountDetails.getProxy())) {
              if (!reconnect) {
                result = connectToNewAccountOnStoragePlatform(accountDetails, commitAccount, connection);
              } else {
                result = connectToExistingAccountOnStoragePlatform(accountDetails, commitAccount, connection);
              }
            }

            // Reached only when the platform step and the settings save returned normally, so both
            // progress sinks then show completion.
            String doneMsg = strRes.format("account.connect.done");
            getTotalProgress().setMessage(doneMsg);
            getCurrentProgress().setMessage(doneMsg);
        }
      } catch (InterruptedIOException ex) {
        return Result.error(
            ERROR_INTERRUPTED,
            strRes.format("account.connect.interrupted.by.user"),
            ex);
      } catch (StoragePlatformException ex) {
        // Platform failures keep the platform's code and message, which the create task then maps
        // to a per-code text.
        return Result.error(ex.getCode(), ex.getMessage(), ex);
      } catch (IOException ex) {
        Throwable rootCause = Throwables.getRootCause(ex);
        String msg =
            (rootCause.getMessage() == null)
                ? rootCause.getClass().getSimpleName()
                : rootCause.getMessage();
        return Result.error(
            ERROR_OTHER,
            strRes.format("account.connect.communications.error", msg),
            ex);
      }
      return result;
    }

    /**
     * Used when the account was created but could not be read back. Names come from the entered
     * details, the account is marked registered, offline use is off, and there are no licenses or
     * telemetry settings.
     */
    private ConnectionSettings createConnectionSettings(
      AccountDetails accountDetails, AccountCredentials accountCredentials) {
      return new ConnectionSettings(
              accountDetails.getBackupGroupName(),
              accountDetails.getBackupGroupCreateKey(),
              accountCredentials.getAccountId().toString(),
              accountDetails.getAccountName(),
              accountDetails.getAccountPassword(),
              accountDetails.getEncryptionKey(),
              createAccountServerUrl(accountDetails),
              accountDetails.getDialUpSettings(),
              true,
              false,
              Collections.emptySet(),
              Optional.empty());
    }

    /**
     * Group, id and name come from the account as the server reports it, while the create key,
     * password, encryption key, server address and dial-up settings still come from the entered
     * details.
     */
    private ConnectionSettings createConnectionSettings(
        AccountDetails accountDetails, Account account) {
      return new ConnectionSettings(
          account.getGroup(),
          accountDetails.getBackupGroupCreateKey(),
          account.getId(),
          account.getName(),
          accountDetails.getAccountPassword(),
          accountDetails.getEncryptionKey(),
          createAccountServerUrl(accountDetails),
          accountDetails.getDialUpSettings(),
          account.isRegistered(),
          account.isAllowOfflineAS(),
          account.getAccountLicenses(),
          Optional.ofNullable(getApplicationInsightsSettings(account)));
    }

    /**
     * Returns null both when the account's telemetry Optional is itself null and when it is empty;
     * the caller wraps the result with Optional.ofNullable.
     */
    private ApplicationInsightsSettings getApplicationInsightsSettings(Account account) {
      if (account.getApplicationInsights() != null) {
        return account
            .getApplicationInsights()
            .map(this::mapApplicationInsightsSettings)
            .orElse(null);
      }
      return null;
    }

    /**
     * Copies each logger name and level into telemetry logger settings, keeping the list order.
     */
    private ApplicationInsightsSettings mapApplicationInsightsSettings(ApplicationInsightsInfo ai) {
      List<ApplicationInsightsLoggerSettings> loggerSettings =
          ai.getLoggerList()
              .stream()
              .map(log -> new ApplicationInsightsLoggerSettings(log.getLogger(), log.getLevel()))
              .collect(Collectors.toList());
      return new ApplicationInsightsSettings(
          ai.getKey(),
          ai.getPlatformId(),
          ai.getLiveMetrics(),
          ai.getPerformanceCounters(),
          loggerSettings);
    }

    /** Create the database folder and the logs folder (if they don't already exist) */
    private void makeDirectories(SettingStore settingStore) {

      // Database folder
      File dbDir = locations.getDataLocation().resolvePath(settingStore).toFile();
      // Paths are resolved against the settings store, and mkdirs also creates any missing parent
      // folders.
      if (!dbDir.exists()) {
        dbDir.mkdirs();
      }

      // Logs folder
      File logsDir = locations.getLogsLocation().resolvePath(settingStore).toFile();
      if (!logsDir.exists()) {
        logsDir.mkdirs();
      }
    }

    /**
     * Joins server name and port with a colon, e.g. name srv and port 443 give srv:443. The same
     * string is used to reach the platform and is stored in the connection settings.
     */
    private String createAccountServerUrl(AccountDetails accountDetails) {
      return accountDetails.getAccountServerName() + ":" + accountDetails.getAccountServerPort();
    }

    /**
     * Creates the account, then tries to read it back from its storage server. Failures of the
     * creation call itself are not caught here and reach connect's handlers.
     */
    private Result connectToNewAccountOnStoragePlatform(
        AccountDetails accountDetails, AccountConnectedCallback callback, ConnectionService connection)
        throws StoragePlatformException, IOException {
      String accountServerUrl = createAccountServerUrl(accountDetails);
      SettingStore settingStore = accountSettingsManager.getSettingStore();
      ProxyModel proxy = accountDetails.getProxy();

      StoragePlatform storagePlatform =
          storagePlatformProvider.getForAccountConnection(accountServerUrl, settingStore, connection);

      AccountCredentialsEx credentials =
          storagePlatform
              .getAccountManager()
              .create(
                  accountDetails.getBackupGroupName(),
                  accountDetails.getBackupGroupCreateKey(),
                  accountDetails.getAccountName(),
                  accountDetails.getAccountPassword(),
                  accountDetails.getEncryptionKey(),
                  accountDetails.getAdditionalInfo());

      StorageServer storageServer;
      try {
        // The storage server address from the credentials is written to the settings store before
        // that server is contacted.
        StoragePlatform.STORAGE_SERVER_ADDRESS.setValue(
            settingStore, credentials.getStorageServerAddress());
        // Retries are disabled for this single read.
        storageServer =
            storagePlatform.get(
                credentials, RetryManager.disabled(), new CancellationToken(), telemetrySession);
      } catch (StoragePlatformException | IOException ex) {
        // If either step fails, the account already created is still saved, using settings built
        // from the credentials and an empty account.
        logWarn(ex, "could.retrieve.account.settings.from.storageserver.0", ex.getMessage());
        ConnectionSettings connectionSettings = createConnectionSettings(accountDetails, credentials);
        return callback.connected(connectionSettings, proxy, Optional.empty());
      }
      Account account = storageServer.getAccount();
      ConnectionSettings connectionSettings = createConnectionSettings(accountDetails, account);
      return callback.connected(connectionSettings, proxy, Optional.of(account));
    }

    /**
     * Looks up the account by group, name, password and encryption key; unlike creation, a failed
     * lookup is not recovered from.
     */
    private Result connectToExistingAccountOnStoragePlatform(
        AccountDetails accountDetails, AccountConnectedCallback callback, ConnectionService connection)
        throws StoragePlatformException, IOException {
      String accountServerUrl = createAccountServerUrl(accountDetails);
      SettingStore settingStore = accountSettingsManager.getSettingStore();
      ProxyModel proxy = accountDetails.getProxy();

      StoragePlatform storagePlatform =
          storagePlatformProvider.getForAccountConnection(accountServerUrl, settingStore, connection);

      Optional<StorageServer> result =
          storagePlatform.find(
              accountDetails.getBackupGroupName(),
              accountDetails.getAccountName(),
              accountDetails.getAccountPassword(),
              accountDetails.getEncryptionKey(),
              telemetrySession);

      // No match is thrown as an AccountNotFoundException naming the group and account.
      if (!result.isPresent()) {
        throw new AccountNotFoundException(
            strRes, accountDetails.getBackupGroupName(), accountDetails.getAccountName());
      }

      Account account = result.get().getAccount();
      ConnectionSettings connectionSettings = createConnectionSettings(accountDetails, account);
      return callback.connected(connectionSettings, proxy, Optional.of(account));
    }
  }

  /**
   * Lets the create and reconnect paths pass their connection settings to the shared save step; an
   * empty account means the account could not be read back.
   */
  private interface AccountConnectedCallback {

    Result connected(
      ConnectionSettings connectionSettings, ProxyModel proxy, Optional<Account> account)
      throws IOException;
  }

  /** Result class for connect operation */
  public static class Result {
    /**
     * Exactly one of error and success is non-null, as each constructor sets the other to null.
     */
    private final Error error;
    private final Success success;

    private Result(Error error) {
      this.error = error;
      this.success = null;
    }

    Result(Success success) {
      this.error = null;
      this.success = success;
    }

    public static Result error(int code, String message) {
      return new Result(new Error(code, message, null));
    }

    public static Result error(int code, String message, Throwable th) {
      return new Result(new Error(code, message, th));
    }

    public static Result success(String accountServer, String accountId, Optional<Account> account, long accountLimit) {
      return new Result(new Success(accountServer, accountId, account, accountLimit));
    }

    public boolean isError() {
      return error != null;
    }

    /**
     * Calling the getter that does not match isError throws IllegalStateException from
     * Preconditions.checkState.
     */
    public Error getError() {
      Preconditions.checkState(error != null, "not an error result");
      return error;
    }

    public Success getSuccess() {
      Preconditions.checkState(success != null, "not a success result");
      return success;
    }
  }

  /**
   * The throwable is null for validation errors and for backup account check failures, and is set
   * when the error came from another caught exception.
   */
  public static class Error {
    private final int code;
    private final String message;
    private final Throwable throwable;

    Error(int code, String message, Throwable throwable) {
      this.code = code;
      this.message = message;
      this.throwable = throwable;
    }

    public int getCode() {
      return code;
    }

    public String getMessage() {
      return message;
    }

    boolean hasThrowable() {
      return throwable != null;
    }

    public Throwable getThrowable() {
      return throwable;
    }
  }

  public static class Success {
    private final String accountServer;
    private final String accountId;
    private final Optional<Account> account;
    private final long accountLimit;

    Success(String accountServer, String accountId, Optional<Account> account, long accountLimit) {
      this.accountServer = accountServer;
      this.accountId = accountId;
      this.account = account;
      this.accountLimit = accountLimit;
    }

    String getAccountServer() {
      return accountServer;
    }

    public String getAccountId() {
      return accountId;
    }

    /**
     * Counts as registered when no account could be read back, e.g. after creation succeeded but
     * the storage server read failed; otherwise the account's own flag decides.
     */
    boolean isAccountRegistered() {
      return !getAccount().isPresent() || getAccount().get().isRegistered();
    }

    public Optional<Account> getAccount() {
      return account;
    }

    long getAccountLimit() {
      return accountLimit;
    }
  }

  /**
   * Scales the stored limit setting by 1024 * 1024, e.g. a setting of 5 gives 5,242,880. The 1024L
   * operand makes the multiplication long.
   */
  private long getAccountLimit(SettingStore settingStore) {
      return backupAccountLimitSetting.getValue(settingStore)*(1024L*1024);
  }
}
