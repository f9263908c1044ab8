/*
 * REST controller under /account that reads account settings, queues long-running account tasks
 * and checks credentials or servers on the request thread. The queuing endpoints build a task (or
 * ask AccountService for one), hand it to the TaskExecutor and turn the returned task id into a
 * response through TaskUtil.createTaskResponse with the request's UriComponentsBuilder. Each task
 * built here gets the current telemetry session and a log configuration from a create() call made
 * for that request. Deprecated GET endpoints take values from query parameters and delegate to
 * their POST counterparts, so both routes behave the same. Failed password and encryption key
 * checks are held back by delayFailureResponse until at least 1000 ms have passed since the check
 * began.
 */
package com.jalvelio.agentservice.web;

import com.jalvelio.account.BackupAccountCheckException;
import com.jalvelio.agentframework.tasks.TaskExecutor;
import com.jalvelio.agentservice.account.AccountDetails;
import com.jalvelio.agentservice.account.AccountPasswordTask;
import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.account.ChangeAccountPasswordTask;
import com.jalvelio.agentservice.account.ChangeEncryptionKeyTask;
import com.jalvelio.agentservice.account.ConnectAccountProxyModelSetter;
import com.jalvelio.agentservice.account.ConnectAccountService;
import com.jalvelio.agentservice.account.CreateAccountTask;
import com.jalvelio.agentservice.account.ReconnectAccountTask;
import com.jalvelio.agentservice.account.settings.LastBackupRestoreWorkspaceServiceFactory;
import com.jalvelio.agentservice.account.settings.RestoreWorkspaceService;
import com.jalvelio.agentservice.backup.stored.BackupsService;
import com.jalvelio.agentservice.services.AccountService;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.cloud.AccountNotConnectedException;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.account.AccountDto;
import com.jalvelio.dto.account.ChangePasswordDto;
import com.jalvelio.dto.proxy.ProxyTransferModel;
import com.jalvelio.dto.web.ConnectAccountRequest;
import com.jalvelio.dto.web.Dialup;
import com.jalvelio.dto.web.Extra;
import com.jalvelio.messages.TaskInvocationType;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.service.account.AccountInfoProvider;
import com.jalvelio.agentservice.account.AccountRequiredException;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.account.BackupAccountResolverFactory;
import com.jalvelio.service.account.DialupSettings;
import com.jalvelio.service.locations.Locations;
import com.jalvelio.service.proxy.ProxyModel;
import com.jalvelio.service.tasks.TaskLogConfigurationFactory;
import com.google.common.collect.ImmutableMap;
import com.talrotro.telemetry.TelemetrySessionProvider;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.converter.Converter;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Holds only final collaborators assigned in the constructor, so handler methods share no mutable
 * state of their own between requests.
 */
@RestController
@RequestMapping("/account")
public class AccountController {
   private static final Logger LOGGER = LoggerFactory.getLogger(AccountController.class);

   private final TaskExecutor executor;
   private final AccountSettingsManager accountSettingsManager;
   private final StringResource strRes;
   private final AccountService accountService;
   private final BackupsService backupsService;
   private final LayoutService layoutService;
   private final Locations locations;
   private final Converter<ProxyTransferModel, ProxyModel> dtoToProxyModelConverter;
   /**
    * create() is called once for every task this controller builds, inside the handler rather than
    * at construction.
    */
   private final TaskLogConfigurationFactory taskMemoryLogConfigurationFactory;
   private final SecurityServiceProvider securityServiceProvider;
   private final ConnectAccountService connectAccountService;
   private final ConnectAccountProxyModelSetter connectAccountProxyModelSetter;
   private final BackupAccountResolverFactory backupAccountResolverFactory;
   /**
    * Used only by the reconnect endpoint, and only when the request asks for the workspace to be
    * restored.
    */
   private final LastBackupRestoreWorkspaceServiceFactory restoreSettingsServiceFactory;
   private final AccountInfoProvider accountInfoProvider;
   private final TelemetrySessionProvider telemetrySessionProvider;

   @Autowired
   public AccountController(TelemetrySessionProvider telemetrySessionProvider, TaskExecutor executor,
                            AccountSettingsManager accountSettingsManager,
                            StringResource strRes,
                            AccountService accountService,
                            BackupsService backupsService, LayoutService layoutService,
                            ConnectAccountProxyModelSetter connectAccountProxyModelSetter, Locations locations,
                            Converter<ProxyTransferModel, ProxyModel> dtoToProxyModelConverter,
                            TaskLogConfigurationFactory taskMemoryLogConfigurationFactory,
                            SecurityServiceProvider securityServiceProvider,
                            ConnectAccountService connectAccountService,
                            BackupAccountResolverFactory backupAccountResolverFactory,
                            LastBackupRestoreWorkspaceServiceFactory restoreSettingsServiceFactory,
                            AccountInfoProvider accountInfoProvider) {
      this.telemetrySessionProvider = telemetrySessionProvider;
      this.executor = executor;
      this.accountSettingsManager = accountSettingsManager;
      this.strRes = strRes;
      this.accountService = accountService;
      this.backupsService = backupsService;
      this.layoutService = layoutService;
      this.locations = locations;
      this.dtoToProxyModelConverter = dtoToProxyModelConverter;
      this.connectAccountProxyModelSetter = connectAccountProxyModelSetter;
      this.taskMemoryLogConfigurationFactory = taskMemoryLogConfigurationFactory;
      this.securityServiceProvider = securityServiceProvider;
      this.connectAccountService = connectAccountService;
      this.backupAccountResolverFactory = backupAccountResolverFactory;
      this.restoreSettingsServiceFactory = restoreSettingsServiceFactory;
      this.accountInfoProvider = accountInfoProvider;
   }

   /**
    * Any connected-account failure surfaces as AccountNotConnectedException, which becomes a 404
    * with no body; other exceptions propagate to Spring unchanged.
    */
   @GetMapping
   public ResponseEntity<AccountDto> getAccountSettings() {
      try {
         AccountDto dto = accountInfoProvider.getAccountSettings();
         return ResponseEntity.ok(dto);
      } catch (AccountNotConnectedException e) {
         LOGGER.warn(strRes.getString("account.not.connected"));
         return new ResponseEntity<>(HttpStatus.NOT_FOUND);
      }
   }

   /**
    * Kept for GET callers; behaves exactly like POST /account/settings-update.
    */
   @Deprecated
   @GetMapping("/update-settings")
   public ResponseEntity<?> deprecated_queueRetrieveSettingsTask(UriComponentsBuilder uriComponentsBuilder) {
      return queueRetrieveSettingsTask(uriComponentsBuilder);
   }

   @PostMapping("/settings-update")
   public ResponseEntity<?> queueRetrieveSettingsTask(UriComponentsBuilder uriComponentsBuilder) {
      // The settings retrieval is started by AccountService, which only returns the task id that
      // the response is built from.
      String taskId = accountService.retrieveSettings();
      return TaskUtil.createTaskResponse(taskId, uriComponentsBuilder);
   }

   /**
    * Reads the passwords from the "old" and "new" query parameters and packs them into the same
    * DTO that the JSON endpoint receives.
    */
   @Deprecated
   @GetMapping("/change-password")
   public ResponseEntity<?> deprecated_queuePasswordChangeTask(@RequestParam("old") String oldPassword,
                                                               @RequestParam("new") String newPassword,
                                                               UriComponentsBuilder uriComponentsBuilder) {
      return queuePasswordChangeTask(new ChangePasswordDto(oldPassword, newPassword), uriComponentsBuilder);
   }

   @PostMapping(value = "/password-change", consumes = MediaType.APPLICATION_JSON_VALUE)
   public ResponseEntity<?> queuePasswordChangeTask(@RequestBody ChangePasswordDto changePasswordDto,
                                                    UriComponentsBuilder uriComponentsBuilder) {
      // The DTO's old and new values are passed in that order; the executor returns the id used
      // for the response.
      String taskId = executor.executeTask(
              new ChangeAccountPasswordTask(telemetrySessionProvider.get(),
                                            strRes,
                                            taskMemoryLogConfigurationFactory
                                                    .create(),
                                            accountSettingsManager,
                                            backupAccountResolverFactory,
                                            changePasswordDto
                                                    .getOldValue(),
                                            changePasswordDto
                                                    .getNewValue()));

      return TaskUtil.createTaskResponse(taskId, uriComponentsBuilder);
   }

   /**
    * ChangePasswordDto is reused here purely as a holder for the old and new encryption keys.
    */
   @Deprecated
   @GetMapping("/change-key")
   public ResponseEntity<?> deprecated_queueChangeEncryptionKeyTask(@RequestParam("old") String oldKey,
                                                                    @RequestParam("new") String newKey,
                                                                    UriComponentsBuilder uriComponentsBuilder) {
      return queueEncryptionKeyChangeTask(new ChangePasswordDto(oldKey, newKey), uriComponentsBuilder);
   }

   @PostMapping(value = "/key-change", consumes = MediaType.APPLICATION_JSON_VALUE)
   public ResponseEntity<?> queueEncryptionKeyChangeTask(@RequestBody ChangePasswordDto changePasswordDto,
                                                         UriComponentsBuilder uriComponentsBuilder) {
      // Unlike the password task, the key change also receives the layout service, locations and
      // security provider.
      String taskId = executor.executeTask(
              new ChangeEncryptionKeyTask(telemetrySessionProvider.get(),
                                          strRes,
                                          taskMemoryLogConfigurationFactory.create(),
                                          accountSettingsManager,
                                          backupAccountResolverFactory,
                                          layoutService,
                                          changePasswordDto.getOldValue(),
                                          changePasswordDto.getNewValue(),
                                          locations, securityServiceProvider));

      return TaskUtil.createTaskResponse(taskId, uriComponentsBuilder);
   }

   @DisallowRemoteTunnel
   @PostMapping(value = "/create", consumes = MediaType.APPLICATION_JSON_VALUE)
   public ResponseEntity<?> queueCreateAccountTask(@RequestBody ConnectAccountRequest request,
                                                   UriComponentsBuilder uriComponentsBuilder) {
      // The request is mapped to AccountDetails before the task is created, so a failure in
      // convert, such as a duplicate extra name, ends the request before anything is queued.
      AccountDetails accountDetails = convert(request);

      String taskId = executor.executeTask(
              new CreateAccountTask(telemetrySessionProvider.get(),
                                    strRes,
                                    taskMemoryLogConfigurationFactory.create(),
                                    accountDetails, connectAccountProxyModelSetter, connectAccountService));

      // Invoked after executeTask has returned, with the MANUAL invocation type; the same call
      // follows the reconnect task.
      backupsService.cleanup(TaskInvocationType.MANUAL);

      return TaskUtil.createTaskResponse(taskId, uriComponentsBuilder);
   }

   @DisallowRemoteTunnel
   @PostMapping(value = "/reconnect", consumes = MediaType.APPLICATION_JSON_VALUE)
   public ResponseEntity<?> queueReconnectTask(@RequestBody ConnectAccountRequest request,
                                               UriComponentsBuilder uriComponentsBuilder) {
      AccountDetails accountDetails = convert(request);

      // When no restore is requested a no-op lambda is passed, so the task always receives a
      // non-null service to call.
      RestoreWorkspaceService restoreWorkspaceService =
              request.isRestoreWorkspace() ?
                      restoreSettingsServiceFactory.create() :
                      () -> {
                      };

      String taskId = executor.executeTask(
              new ReconnectAccountTask(telemetrySessionProvider.get(),
                                       strRes,
                                       taskMemoryLogConfigurationFactory.create(),
                                       accountDetails, connectAccountProxyModelSetter, connectAccountService,
                                       restoreWorkspaceService));

      backupsService.cleanup(TaskInvocationType.MANUAL);

      return TaskUtil.createTaskResponse(taskId, uriComponentsBuilder);
   }

   /**
    * Returns 204 on a match and 400 on a mismatch after the minimum delay;
    * AccountRequiredException is logged and rethrown for Spring to handle.
    */
   @GetMapping("/validate-password")
   public ResponseEntity<?> validateAccountPassword(@RequestParam("password") String password) {
      long startTime = System.currentTimeMillis();
      try {
         boolean passwordValid = accountService.validateAccountPassword(password);
         // Only the outcome of the comparison is logged, never the supplied password.
         LOGGER.info(MessageFormat.format("The supplied password {0} the account password", passwordValid ? "matched" : "did not match"));
         if (passwordValid) {
            return new ResponseEntity<>(HttpStatus.NO_CONTENT);
         }

         // Example: if the check took 300 ms, the thread sleeps a further 700 ms before the 400 is
         // returned.
         delayFailureResponse(startTime, "Account password check was interrupted");
      } catch (AccountRequiredException ex) {
         LOGGER.error(ex.getMessage(), ex);
         throw ex;
      }

      return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
   }

   /**
    * The whole request body is taken as the password string; the check runs as an
    * AccountPasswordTask rather than on the request thread.
    */
   @PostMapping("/validate-password")
   public ResponseEntity<?> queuePasswordCheckTask(@RequestBody String password,
                                                   UriComponentsBuilder uriComponentsBuilder) {

      String taskId = executor.executeTask(new AccountPasswordTask(telemetrySessionProvider.get(),
                                                                   taskMemoryLogConfigurationFactory.create(),
                                                                   accountService,
                                                                   password));
      return TaskUtil.createTaskResponse(taskId, uriComponentsBuilder);
   }

   @GetMapping("/validate-encryptionKey")
   public ResponseEntity<?> validateEncryptionKey(@RequestParam("key") String key) {
      long startTime = System.currentTimeMillis();
      try {
         // Follows the same outcome mapping as the password check: 204 on success, delayed 400 on
         // failure, rethrown AccountRequiredException.
         boolean passwordValid = accountService.validateEncryptionKey(key, true);
         LOGGER.info(
                 passwordValid ?
                         strRes.getString("account.encryption.key.validation.matched") :
                         strRes.getString("account.encryption.key.validation.failed"));
         if (passwordValid) {
            return new ResponseEntity<>(HttpStatus.NO_CONTENT);
         }
         // The interruption message comes from the string resources here, while the password check
         // passes a literal.
         delayFailureResponse(startTime,
                              strRes.getString("account.encryption.key.validation.interrupted"));
      } catch (AccountRequiredException ex) {
         LOGGER.error(ex.getMessage(), ex);
         throw ex;
      }
      return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
   }

   /**
    * Delays the response to ensure that at least 1000 milliseconds has elapsed from input (start) time.
    *
    * @param startTime Time to use to determine the delay required to reach a minimum delay value - Milliseconds
    * @param error     Error message to log if the delay is interrupted
    */
   private void delayFailureResponse(long startTime, String error) {
      // establish elapsed time in ms
      long elapsedTime = System.currentTimeMillis() - startTime;
      // delay if to ensure response waits for 1000 ms
      long delay = 1000L;
      // When the elapsed time is already 1000 ms or more, for example 1200 ms, the method returns
      // at once without sleeping.
      if (elapsedTime < delay) {
         try {
            Thread.sleep(delay - elapsedTime);
         } catch (InterruptedException e) {
            // On interruption the message is logged and the method returns without completing the
            // wait, so the 400 is sent early.
            LOGGER.error(error);
         }
      }

   }

   /**
    * Copies the connection fields one to one; dial-up settings and extra values are set only when
    * present, and the proxy always gets a value.
    */
   private AccountDetails convert(ConnectAccountRequest request) {
      AccountDetails details = new AccountDetails();
      details.setAccountServerName(request.getServerName());
      details.setAccountServerPort(request.getServerPort());
      details.setBackupGroupName(request.getGroupName());
      details.setBackupGroupCreateKey(request.getGroupCreateKey());
      details.setAccountName(request.getAccountName());
      details.setAccountPassword(request.getAccountPassword());
      details.setEncryptionKey(request.getAccountEncryptionKey());

      // Without a dial-up section the details keep whatever dial-up setting AccountDetails starts
      // with.
      if (request.getDialup() != null) {
         Dialup dialup = request.getDialup();
         details.setDialUpSettings(new DialupSettings(dialup.getConnection(),
                                                      dialup.getUsername(),
                                                      dialup.getPassword()));
      }

      if (request.getExtra() != null) {
         // Guava's ImmutableMap builder rejects duplicate keys and null values when building, so
         // two extras with the same name or a null name or value fail the request.
         ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
         for (Extra extra : request.getExtra()) {
            // Each extra becomes a prefixed entry, for example name "site" with value "A" becomes
            // key "CUSTOM.site" mapped to "A".
            builder.put("CUSTOM." + extra.getName(), extra.getValue());
         }
         details.setAdditionalInfo(builder.build());
      }

      // getProxy returns an Optional; an absent proxy yields a disabled ProxyModel instead of
      // leaving the proxy unset.
      details.setProxy(request.getProxy()
              .map(dtoToProxyModelConverter::convert)
              .orElse(ProxyModel.newDisabledInstance()));

      return details;
   }

   /**
    * Returns 204 when the resolver produces a result and 400 otherwise; AccountRequiredException
    * is logged and rethrown.
    */
   @GetMapping("/validate-server")
   public ResponseEntity<?> validateStorageServer(@RequestParam("server") String serverString) {
      LOGGER.info("Started storage server check");
      try {
         // An empty query value is passed on as an empty Optional rather than as an empty server
         // name.
         Optional<String> server = serverString.isEmpty() ?
                 Optional.empty() :
                 Optional.of(serverString);

         // validate(true) is set so that the resolver is built to validate the server.
         BackupAccountResolver backupAccountResolver = backupAccountResolverFactory.builder()
                 .alternateServer(server)
                 .validate(true)
                 .build();

         BackupAccountResolver.Result result;
         try {
            // A null returned by resolve is treated the same as a caught failure and leads to a
            // 400.
            result = backupAccountResolver.resolve();
         } catch (IOException | StoragePlatformException | BackupAccountCheckException e) {
            // IO, storage platform and account check failures are collapsed to a null result and
            // logged only at debug level; any other exception propagates.
            result = null;
            LOGGER.debug("Could not validate server", e);
         }

         LOGGER.info(MessageFormat.format("The supplied alternate server {0}", result != null ? "is present" : "is not present"));

         if (result != null) {
            return new ResponseEntity<>(HttpStatus.NO_CONTENT);
         }
      } catch (AccountRequiredException ex) {
         LOGGER.error(ex.getMessage(), ex);
         throw ex;
      }

      return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
   }
}
