/*
 * Checks that a new encryption key is within the length bounds, then changes the key on the
 * resolved cloud storage account and saves it in the account settings. After that it re-keys each
 * local backup layout that still opens with the old key. doTask runs these steps in that order
 * inside an attached task log. It maps each kind of failure to an error code and a progress
 * message. getTaskResultOnSuccess reports the start time, duration and both keys that doTask works
 * with.
 */
package com.jalvelio.agentservice.account;

import com.jalvelio.account.BackupAccountCheckException;
import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.backup.layout.LayoutService;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.UnauthorizedException;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.ChangeEncryptionKeySuccess;
import com.jalvelio.security.KeyNotFoundException;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityService;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.account.BackupAccountResolverFactory;
import com.jalvelio.service.locations.Locations;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.jalvelio.settings.SettingStore;
import com.google.common.base.Preconditions;
import com.talrotro.telemetry.TelemetrySession;

import jakarta.annotation.Nonnull;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes a new encryption key and attempts to set it for the given cloud
 * storage account as well as any backup layouts found on the local system.
 */
@TaskId(value = 32, description = "CHANGE_ENCRYPTION_KEY_TASK")
public class ChangeEncryptionKeyTask extends AbstractServiceTask
{
   private static final Logger log =
         LoggerFactory.getLogger( ChangeEncryptionKeyTask.class );

   /**
    * The two positive codes are set by the length checks before any account is resolved or
    * contacted. The negative codes are set only from the catch blocks in doTask.
    */
   private static final int ERROR_KEY_TOO_SHORT  = 30;
   private static final int ERROR_KEY_TOO_LONG   = 31;
   private static final int ERROR_KEY_INCORRECT = -15;
   private static final int ERROR_SENDING_REQUEST  = -6;
   private static final int ERROR_INTERRUPTED     = -12;

   private final StringResource                                    strRes;
   private final TaskLogConfiguration                              taskLogConfiguration;
   private final AccountSettingsManager                            accountSettingsManager;
   private final BackupAccountResolverFactory backupAccountResolverFactory;
   private final String                                            oldEncryptionKey;
   private final String                                            newEncryptionKey;
   private final LayoutService                                     layoutService;
   private final Locations                                         locations;
   private final SecurityServiceProvider securityServiceProvider;

   /**
    * Written by doTask and read by getTaskResultOnSuccess, so the reported start and duration are
    * only meaningful after doTask has run.
    */
   private long startTime;
   private long elapsedTime;

   public ChangeEncryptionKeyTask(
         final TelemetrySession telemetrySession,
         @Nonnull final StringResource strRes,
         final TaskLogConfiguration taskLogConfiguration,
         final AccountSettingsManager accountSettingsManager,
         final BackupAccountResolverFactory backupAccountResolverFactory,
         final LayoutService layoutService,
         final String oldEncryptionKey,
         final String newEncryptionKey,
         final Locations locations,
         final SecurityServiceProvider securityServiceProvider)
   {
      // The base class gets the memory log as a supplier (a method reference), not as a log
      // object.
      super( taskLogConfiguration::getMemoryLog, telemetrySession );

      this.strRes = Preconditions.checkNotNull( strRes, "strRes" );
      this.layoutService = Preconditions.checkNotNull( layoutService, "layoutService" );
      this.taskLogConfiguration = Preconditions.checkNotNull( taskLogConfiguration, "taskLogConfiguration" );
      this.securityServiceProvider = Preconditions.checkNotNull( securityServiceProvider, "securityServiceProvider" );
      this.accountSettingsManager = Preconditions.checkNotNull( accountSettingsManager, "accountSettingsManager" );
      this.backupAccountResolverFactory = Preconditions.checkNotNull( backupAccountResolverFactory, "backupAccountResolverFactory" );
      this.oldEncryptionKey = Preconditions.checkNotNull( oldEncryptionKey, "oldEncryptionKey" );
      this.newEncryptionKey = Preconditions.checkNotNull( newEncryptionKey, "newEncryptionKey" );
      this.locations = locations;

      // Set here so a progress message is already visible before doTask starts; the current
      // progress mirrors the total progress message.
      getTotalProgress().setMessage( strRes.getString( "ui.changing.key" ) );
      getCurrentProgress().setMessage( getTotalProgress().getMessage() );
   }

   @Override
   public void doTask()
   {
      startTime = System.currentTimeMillis();
      // The try-with-resources closes the log configuration on every exit from this block,
      // including the early returns from the length checks and each catch path.
      try( final TaskLogConfiguration logConfiguration = taskLogConfiguration )
      {
         logConfiguration.attach( startTime );
         try
         {
            // The allowed length is 8 to 55 characters inclusive, counted as UTF-16 units of the
            // String. For example, a 7-character key gets code 30 and a 56-character key gets code
            // 31, and no remote or local state is touched.
            if( newEncryptionKey.length() < 8 )
            {
               errorCode.set( ERROR_KEY_TOO_SHORT );
               getTotalProgress().setMessage( MessageFormat.format(
                  strRes.getString( "ui.minimum.key.length.0" ), 8 ) );
               return;
            }

            if( newEncryptionKey.length() > 55 )
            {
               errorCode.set( ERROR_KEY_TOO_LONG );
               getTotalProgress().setMessage( MessageFormat.format(
                  strRes.getString( "ui.maximum.key.length.0" ), 55 ) );
               return;
            }

            final SettingStore settingStore = accountSettingsManager.getSettingStore();

            // The credentials pair the resolved account id with the old key. They authenticate the
            // remote key change and also supply the id used to find the local backup directories.
            final BackupAccountResolver backupAccountResolver = backupAccountResolverFactory.builder().build();
            final BackupAccountResolver.Result result = backupAccountResolver.resolve();
            // change encryption key on the cloud storage
            final AccountCredentials credentials = new AccountCredentials(
                  result.getCredentials().getAccountId(), oldEncryptionKey );

            // The remote change comes first, so if it throws, the account settings and local
            // layouts are left as they were.
            result.getStoragePlatform()
                  .getAccountManager()
                  .setEncryptionKey( credentials, newEncryptionKey );

            // set the new encryption key in the account settings
            accountSettingsManager.setEncryptionKey( newEncryptionKey );

            // The security service is closed once every layout has been tried.
            try( final SecurityService securityService = securityServiceProvider.create() )
            {
               // Each layout key is the 32-byte SHA-256 digest of the key's UTF-8 bytes. One
               // MessageDigest can serve both keys because digest(byte[]) resets it after each
               // call.
               final MessageDigest messageDigest = MessageDigest.getInstance( "SHA-256" );
               final SecureKey oldKey = new SecureKey( messageDigest.digest( oldEncryptionKey.getBytes( StandardCharsets.UTF_8 ) ) );
               final SecureKey newKey = new SecureKey( messageDigest.digest( newEncryptionKey.getBytes( StandardCharsets.UTF_8 ) ) );

               final Path backupHistoryDir = locations.getBackupAccountLocation().resolvePath( settingStore, credentials.getAccountId() );
               final Optional<Path> localCopyPathDir = locations.getLocalCopyAccountLocation().resolvePath( credentials.getAccountId() );

               final List<LayoutInfo> layoutList = new ArrayList<>();
               // A missing directory is skipped, so an account with no local backups ends with an
               // empty list and still reaches success.
               if( Files.isDirectory( backupHistoryDir ) )
               {
                  layoutList.addAll( layoutService.listLayouts( backupHistoryDir, strRes ) );
               }
               if( localCopyPathDir.isPresent() )
               {
                  final Path bckDir = localCopyPathDir.get();
                  if ( Files.isDirectory( bckDir ) )
                  {
                     layoutList.addAll(layoutService.listLayouts(bckDir, strRes));
                  }
               }

               // Layouts are handled one at a time. One that fails the old-key check is only
               // logged, and the error code is unchanged, so the task can report success with some
               // layouts still on the old key. An exception thrown part way through ends the loop,
               // and the layouts after it are not processed.
               for( final LayoutInfo layoutInfo : layoutList )
               {
                  if( layoutInfo.checkKey( securityService, oldKey ) )
                  {
                     final LayoutInfo updatedInfo = layoutService.changeUserKey(
                           securityService, oldKey, newKey, layoutInfo );

                     // It is the returned info that is stored, not the layoutInfo passed in.
                     updatedInfo.store();
                  }
                  else
                  {
                     // The skipped layout's absolute backup path is written to the error log, so
                     // the layouts left on the old key can be found.
                     final Path backupPath = layoutInfo.getBackupPath();
                     log.error( strRes.format( "could.not.unlock.backup.skipping",
                           backupPath.toAbsolutePath().toString() ) );
                  }
               }
            }

            // Reached only when the remote change, the settings update and the layout loop have
            // all finished without an exception.
            getTotalProgress().setMessage( strRes.getString( "ui.changed.key" ) );
            getCurrentProgress().setMessage( getTotalProgress().getMessage() );
            // Success is set only after every layout has been handled.
            errorCode.set( ERROR_ALL_OK );
         }
         catch( final InterruptedIOException ex )
         {
            // This catch must come before the IOException catch below, because
            // InterruptedIOException is a subclass of it.
            errorCode.set( ERROR_INTERRUPTED );
            final String msg = strRes.getString( "encryption.key.change.interrupted" );
            log.error( msg, ex );
            getTotalProgress().setMessage( msg );
            getCurrentProgress().setMessage( msg );
         }
         catch( final StoragePlatformException ex )
         {
            // The storage platform's own code is passed through unchanged, and the message text
            // comes from getMessageText.
            errorCode.set( ex.getCode() );
            final String msg = MessageFormat.format(
               strRes.getString( "error.setting.encryption.key.0" ), getMessageText( ex ) );

            log.error( msg, ex );
            getTotalProgress().setMessage( msg );
            getCurrentProgress().setMessage( msg );
         }
         catch( final KeyNotFoundException ex )
         {
            // The key was not found, so the task sets code -15 (ERROR_KEY_INCORRECT) and logs the
            // message.
            errorCode.set( ERROR_KEY_INCORRECT );
            final String msg = MessageFormat.format(
                  strRes.getString( "error.setting.encryption.key.0" ), ex.getMessage() );

            log.error( msg, ex );
            getTotalProgress().setMessage( msg );
            getCurrentProgress().setMessage( msg );
         }
         catch( BackupAccountCheckException | IOException | NoSuchAlgorithmException ex )
         {
            // Resolution failures, other I/O errors and a missing SHA-256 provider all share the
            // same code and message format.
            errorCode.set( ERROR_SENDING_REQUEST );
            final String msg = MessageFormat.format(
               strRes.getString( "error.setting.encryption.key.0" ), ex.getMessage() );

            log.error( msg, ex );
            getTotalProgress().setMessage( msg );
            getCurrentProgress().setMessage( msg );
         }
      }
      // The early returns from the length checks never reach this line, so they leave elapsedTime
      // unchanged.
      elapsedTime = System.currentTimeMillis() - startTime;
   }

   /**
    * An UnauthorizedException gets a generic localized message; any other platform exception shows
    * its own message.
    */
   private String getMessageText( final StoragePlatformException e )
   {
      if( e instanceof UnauthorizedException )
      {
         return strRes.getString( "error.changing.encryption.key" );
      }
      else
      {
         return e.getMessage();
      }
   }

   @Override
   protected ChangeEncryptionKeySuccess getTaskResultOnSuccess()
   {
      // Built from fields that doTask sets or that were given to the constructor.
      final ChangeEncryptionKeySuccess result = new ChangeEncryptionKeySuccess();
      result.setStarted( startTime );
      result.setDuration( elapsedTime );
      result.setOldEncryptionKey( oldEncryptionKey );
      result.setNewEncryptionKey( newEncryptionKey );
      return result;
   }
}
