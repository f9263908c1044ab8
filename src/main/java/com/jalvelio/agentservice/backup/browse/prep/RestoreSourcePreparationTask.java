/*
 * Prepares a backup for browsing by making sure each of its mounts has a random-access index and
 * random-access info next to its index. doTask connects to the backup path and looks for the
 * backup locally. If it is missing and the backup type is downloadable, doTask downloads the
 * indexes. Then, if any mount lacks a needed file, it reads every mount's decrypted index in
 * sequence to build those files. statusRef, startTime, elapsedTime and the total progress are
 * shared with getTaskProgress and getTaskResultOnSuccess, which report on the run.
 */
package com.jalvelio.agentservice.backup.browse.prep;

import com.jalvelio.account.BackupAccountCheckException;
import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentframework.tasks.dto.TaskDto;
import com.jalvelio.agentservice.backup.browse.BackupNotFoundException;
import com.jalvelio.backup.BackupDate;
import com.jalvelio.backup.BackupDescriptor;
import com.jalvelio.backup.BackupFinder;
import com.jalvelio.backup.BackupInfo;
import com.jalvelio.backup.LocalBackupMountInput;
import com.jalvelio.backup.layout.LayoutInfo;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.StringResource;
import com.jalvelio.datapack.channel.ChunkIndex;
import com.jalvelio.datapack.channel.DataPackInputChannel;
import com.jalvelio.disk.NetworkConnectionManager;
import com.jalvelio.dto.tasks.RestoreSourcePreparationProgress;
import com.jalvelio.dto.tasks.RestoreSourcePreparationSuccess;
import com.jalvelio.dto.tasks.TaskStatusValue;
import com.jalvelio.dto.tasks.TaskSuccessResult;
import com.jalvelio.indexio.ByteChannelNodeIndexDataOutput;
import com.jalvelio.indexio.ExtraDataKeyFilter;
import com.jalvelio.indexio.IndexDataOutputChannel;
import com.jalvelio.indexio.IndexHeader;
import com.jalvelio.indexio.IndexRandomAccessInfo;
import com.jalvelio.indexio.IndexRandomAccessInfoWriter;
import com.jalvelio.indexio.IndexRandomSupportCallback;
import com.jalvelio.indexio.IndexSequentialReader;
import com.jalvelio.indexio.NodeIndexOutput;
import com.jalvelio.indexio.SequentialIndexDataInput;
import com.jalvelio.layout.MountEntry;
import com.jalvelio.network.NetworkConnectionManagerFactory;
import com.jalvelio.security.DecryptionService;
import com.jalvelio.security.KeyNotFoundException;
import com.jalvelio.security.SecureKey;
import com.jalvelio.security.SecurityServiceProvider;
import com.jalvelio.agentservice.backup.browse.download.BackupDownloader;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.progress.Progress;
import com.jalvelio.shared.progress.SpeedMessage;
import com.talrotro.telemetry.TelemetrySessionProvider;

import java.io.IOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TaskId(value = 48, description = "BACKUP_BROWSE_PREPARATION_TASK")
class RestoreSourcePreparationTask extends AbstractServiceTask {

  private static final Logger LOGGER = LoggerFactory.getLogger(RestoreSourcePreparationTask.class);
  private final TaskLogConfiguration taskLogConfiguration;
  private final SecurityServiceProvider securityServiceProvider;
  private final SettingStore settingStore;
  private final BackupDescriptor backupDescriptor;
  private final BackupDownloader backupDownloader;
  private final AccountCredentials credentials;
  private final BackupFinder backupFinder;
  private final StringResource strRes;
  private final SpeedMessage.Factory speedMessageFactory;
  private final NetworkConnectionManagerFactory networkConnectionManagerFactory;
  /**
   * Holds the status text returned by getTaskProgress, or null when no step has set one. An
   * AtomicReference, so a reader on another thread sees the latest value.
   */
  private final AtomicReference<String> statusRef = new AtomicReference<String>();
  /**
   * Passed unchanged to both downloader calls.
   */
  private final Optional<String> alternateServer;

  private long startTime;
  /**
   * Stays 0 until doTask finishes, which tells getTaskProgress whether to compute the elapsed time
   * live.
   */
  private long elapsedTime;

  RestoreSourcePreparationTask(TelemetrySessionProvider telemetrySessionProvider,
                               TaskLogConfiguration taskLogConfiguration,
                               SecurityServiceProvider securityServiceProvider,
                               BackupDownloader backupDownloader,
                               SettingStore settingStore,
                               BackupDescriptor backupDescriptor,
                               AccountCredentials credentials,
                               BackupFinder backupFinder,
                               StringResource strRes,
                               NetworkConnectionManagerFactory networkConnectionManagerFactory,
                               SpeedMessage.Factory speedMessageFactory,
                               Optional<String> alternateServer) {
    super(taskLogConfiguration::getMemoryLog, telemetrySessionProvider.get());
    this.taskLogConfiguration = taskLogConfiguration;
    this.securityServiceProvider = securityServiceProvider;
    this.settingStore = settingStore;
    this.backupDescriptor = backupDescriptor;
    this.backupDownloader = backupDownloader;
    this.credentials = credentials;
    this.backupFinder = backupFinder;
    this.strRes = strRes;
    this.speedMessageFactory = speedMessageFactory;
    this.networkConnectionManagerFactory = networkConnectionManagerFactory;
    this.alternateServer = alternateServer;
  }

  @Override
  public void doTask() {
    // Recorded before the log is attached, so the log and the progress reports use the same start
    // time.
    this.startTime = System.currentTimeMillis();
    Progress progress = this.getTotalProgress();
    // Closing the injected log configuration here ends its use when doTask returns.
    try (TaskLogConfiguration logConfiguration = taskLogConfiguration) {
      logConfiguration.attach(startTime);

      try (NetworkConnectionManager networkConnectionManager =
          networkConnectionManagerFactory.create(true)) {
        // The connection stays open for the whole preparation and is closed by the enclosing
        // try-with-resources.
        networkConnectionManager.connect(Paths.get(backupDescriptor.getPath()));
        try {
          SecureKey encryptionKey = SecureKey.fromString(credentials.getEncryptionKey());
          var backupInfoOptional = backupFinder.find(
              encryptionKey,
              backupDescriptor,
              settingStore,
              credentials);

          BackupInfo backupInfo;
          // For a downloadable backup that is found locally, the layout info is still downloaded,
          // but its result is discarded and the local info is used. In either branch, a backup
          // that is not found goes to downloadBackupIndexes. For a type that is not downloadable,
          // that method throws BackupNotFoundException, which the catch below turns into
          // ERROR_FATAL.
          if (backupDescriptor.getType().isDownloadable()) {
            backupInfo = backupInfoOptional
                .map(info -> {downloadLayoutInfo(); return info;})
                .orElseGet(() -> downloadBackupIndexes(progress));
          } else {
            backupInfo = backupInfoOptional
                .orElseGet(() -> downloadBackupIndexes(progress));
          }

          // Skips the costly rebuild when every mount already has all three files.
          if (!checkIfRandomAccessInfoPrepared(backupInfo)) {
            computeRandomAccessInfo(backupInfo, progress);
          }

          errorCode.set(ERROR_ALL_OK);
        } catch (BackupNotFoundException | BackupDownloadFailedException |
            LayoutFileDownloadFailedException | IOException ex) {
          // Also receives the unchecked wrappers thrown by the two download helpers. Other runtime
          // exceptions leave doTask without reaching the elapsed-time line.
          errorCode.set(ERROR_FATAL);
          String msg = strRes.getString("could.not.prepare.backup.for.browsing");
          progress.setMessage(msg);
          LOGGER.error(msg, ex);
        }
      }
    }
    // Measured after the connection and log are closed, so their closing time is included.
    this.elapsedTime = System.currentTimeMillis() - this.startTime;
  }

  /**
   * Checked exceptions are wrapped in an unchecked exception because this method runs inside an
   * orElseGet Supplier, which cannot throw checked exceptions.
   */
  private BackupInfo downloadBackupIndexes(Progress progress) {
    if (!backupDescriptor.getType().isDownloadable()) {
      throw new BackupNotFoundException();
    }

    String message = strRes.getString("downloading.backup.indexes");
    LOGGER.info(message);
    statusRef.set(message);
    // Clears earlier progress so the downloader reports from zero.
    progress.clear();

    try {
      BackupDate backupDate = BackupDate.fromInstant(backupDescriptor.getDate());
      return backupDownloader.download(
          credentials,
          settingStore,
          backupDate,
          progress,
          alternateServer,
          telemetrySession);
    } catch (KeyNotFoundException | BackupAccountCheckException | IOException
        | StoragePlatformException ex) {
      throw new BackupDownloadFailedException(ex);
    } finally {
      // Clears the status on success and on failure alike.
      statusRef.set(null);
    }
  }

  /**
   * Throws the same BackupNotFoundException guard as downloadBackupIndexes. Unlike that method, it
   * does not catch KeyNotFoundException.
   */
  private LayoutInfo downloadLayoutInfo() {
    if (!backupDescriptor.getType().isDownloadable()) {
      throw new BackupNotFoundException();
    }

    try {
      BackupDate backupDate = BackupDate.fromInstant(backupDescriptor.getDate());
      return backupDownloader.downloadLayoutInfo(
          credentials, settingStore, backupDate, alternateServer, telemetrySession);
    } catch (BackupAccountCheckException | IOException | StoragePlatformException ex) {
      throw new LayoutFileDownloadFailedException(ex);
    }
  }

  /**
   * Carries a checked download failure out of the Optional lambdas to the catch in doTask.
   */
  private static class BackupDownloadFailedException extends RuntimeException {
    BackupDownloadFailedException(Throwable cause) {
      super(cause);
    }
  }

  private static class LayoutFileDownloadFailedException extends RuntimeException {
    LayoutFileDownloadFailedException(Throwable cause) {
      super(cause);
    }
  }

  /**
   * Returns false at the first mount that is missing its index chunks, its random-access index or
   * its random-access info. It returns true when no mount is missing any of them, including when
   * there are no mounts.
   */
  private boolean checkIfRandomAccessInfoPrepared(BackupInfo backupInfo) {
    for (MountEntry mountEntry : backupInfo.getMounts()) {
      LocalBackupMountInput mountInput = backupInfo.getMountInput(mountEntry.getIndexId());
      if (!mountInput.isIndexChunksPresent()) {
        return false;
      }

      if (!mountInput.isIndexRandomAccessIndexPresent()) {
        return false;
      }

      if (!mountInput.isIndexRandomAccessInfoPresent()) {
        return false;
      }
    }

    return true;
  }

  /**
   * Works in two passes. The first sums the index sizes so the progress total is known in advance.
   * The second runs once per mount, streaming the decrypted index through a reader whose callback
   * writes node entries to the random-access index, and then writes the collected random-access
   * info to its own channel.
   */
  private void computeRandomAccessInfo(BackupInfo backupInfo, Progress progress)
      throws IOException {

    String message = strRes.getString("preparing.backup.for.browsing");
    LOGGER.info(message);
    statusRef.set(message);
    progress.clear();

    // Example: mounts with index sizes 100 and 300 give a total of 400. At position 50 in the
    // second mount's index, progress is 100 + 50 = 150.
    long totalSizeOfIndexes = 0;
    for (MountEntry mountEntry : backupInfo.getMounts()) {
      LocalBackupMountInput mountInput = backupInfo.getMountInput(mountEntry.getIndexId());
      totalSizeOfIndexes += mountInput.getIndexSize();
    }

    progress.reset(totalSizeOfIndexes);
    progress.setMessageSource(speedMessageFactory.processed(progress));
    long processedOfEarlierMounts = 0;

    // One decryption service serves all mounts and is closed after the last one.
    try (DecryptionService securityService = securityServiceProvider.create()) {
      for (MountEntry mountEntry : backupInfo.getMounts()) {
        LocalBackupMountInput mountInput = backupInfo.getMountInput(mountEntry.getIndexId());
        // The random-access index output wraps the mount's random-access index channel and is
        // handed to the callback that receives the reader's entries.
        try (NodeIndexOutput nodesOutput = new NodeIndexOutput(
            new ByteChannelNodeIndexDataOutput(mountInput.openIndexRandomAccessIndexChannel()))) {

          // The callback is closed before its random access info is read and written out
          IndexRandomSupportCallback callback = new IndexRandomSupportCallback(nodesOutput);
          try (callback) {
            // Reads the raw index channel through DataPackInputChannel, which checks the index
            // magic and decrypts with the backup key, locating chunks through the chunk index
            // channel. SequentialIndexDataInput with the default extra-data filter then feeds the
            // reader.
            try (SeekableByteChannel indexChannel = mountInput.openIndexChannel();
                 DataPackInputChannel dataPackInputChannel =
                     new DataPackInputChannel(IndexHeader.MAGIC, indexChannel,
                         backupInfo.getBackupKey(), securityService,
                         new ChunkIndex(mountInput.openIndexChunksChannel()));
                 var indexReader = new IndexSequentialReader(
                     new SequentialIndexDataInput(ExtraDataKeyFilter.DEFAULT, dataPackInputChannel,
                         strRes), callback)) {

              // Stops at the end of the index or when the thread is interrupted. Progress is the
              // index sizes of earlier mounts plus the byte position of this mount's index channel.
              while (indexReader.readEntry() != null && !Thread.currentThread().isInterrupted()) {
                progress.update(processedOfEarlierMounts + indexChannel.position());
              }
              // The footer is read after the loop ends, whether it ended at the end of the index
              // or on interrupt.
              indexReader.footer();
            }
          }
          IndexRandomAccessInfo randomAccessInfo = callback.getRandomAccessInfo();
          try (var writer = IndexRandomAccessInfoWriter.latestVersion(
              new IndexDataOutputChannel(mountInput.openIndexRandomAccessInfoChannel()))) {
            writer.write(randomAccessInfo);
          }
          // Adds the full index size rather than the last channel position, so the next mount's
          // progress starts exactly at the end of this mount's share of the total.
          processedOfEarlierMounts += mountInput.getIndexSize();
        }
      }
    }
  }

  @Override
  public TaskStatusValue getTaskProgress() {
    RestoreSourcePreparationProgress txProgress = new RestoreSourcePreparationProgress();
    txProgress.setStarted(startTime);
    // Example: with startTime 1000 and a current time of 4000 while running, elapsed is 3000. Once
    // doTask has finished, the stored value is reported.
    txProgress.setElapsed(elapsedTime != 0 ? elapsedTime : System.currentTimeMillis() - startTime);
    txProgress.setStatusString(statusRef.get());
    txProgress.setProgress(TaskDto.toTaskProgress(getTotalProgress()));
    return txProgress;
  }

  @Override
  protected TaskSuccessResult getTaskResultOnSuccess() {
    // Reports the start time and the stored duration. The duration is 0 if doTask has not
    // finished.
    RestoreSourcePreparationSuccess success = new RestoreSourcePreparationSuccess();
    success.setStarted(startTime);
    success.setDuration(elapsedTime);
    return success;
  }
}
