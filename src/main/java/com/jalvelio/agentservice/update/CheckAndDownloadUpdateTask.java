/*
 * Checks free disk space, downloads every update the storage server lists for the resolved backup
 * account into a new temporary folder, checks each JAR's signatures against a keystore from the
 * classpath, and hands update1.jar to a callback that queues installation. doTask attaches the
 * task log and runs checkUpdate, which calls downloadUpdates and then verifyJars. downloadUpdates
 * drives total and per-file progress and polls the cancellation token that cancelTask cancels. A
 * cancel during a download sets the cancelled error code and throws, and checkUpdate's catch then
 * deletes the folder. getTaskResult reports error or success from errorCode alone.
 */
package com.jalvelio.agentservice.update;

import com.jalvelio.account.BackupAccountCheckException;
import com.jalvelio.agentframework.tasks.AbstractServiceTask;
import com.jalvelio.agentframework.tasks.TaskId;
import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.cloud.DownloadManager;
import com.jalvelio.cloud.DownloadStreamSource;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.cloud.StorageServer;
import com.jalvelio.cloud.UpdateList;
import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.dto.tasks.TaskResult;
import com.jalvelio.service.account.BackupAccountResolver;
import com.jalvelio.service.tasks.TaskLogConfiguration;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.app.AppLayout;
import com.jalvelio.shared.progress.SpeedMessage;
import com.jalvelio.shared.settings.UpdateRequiredDiskspaceSetting;
import com.jalvelio.util.file.FileUtils;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.io.ByteStreams;
import com.talrotro.telemetry.TelemetrySessionProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Objects;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@TaskId(value = 11,
        description = "CHECK_AND_DOWNLOAD_UPDATE_TASK")
public class CheckAndDownloadUpdateTask extends AbstractServiceTask {
    /**
     * doTask closes this in its try-with-resources at the end of every run.
     */
    private final TaskLogConfiguration taskLogConfiguration;
    private final AccountSettingsManager accountSettingsManager;
    private final QueueInstallUpdateTaskCallback queueInstallUpdateTaskCallback;
    private final SpeedMessage.Factory speedMessageFactory;
    private final UpdateRequiredDiskspaceSetting updateRequiredDiskspaceSetting;
    private final BackupAccountResolver backupAccountResolver;
    /**
     * Given the same token as the backup account resolver by the factory; downloadUpdates polls it
     * after each buffer write, and cancelTask cancels it.
     */
    private final CancellationToken cancellationToken;
    private final StringResource strRes;

    private static final Logger LOGGER = LoggerFactory.getLogger(CheckAndDownloadUpdateTask.class);
    /**
     * Stored only on the cancel path in downloadUpdates; any value other than ERROR_ALL_OK makes
     * getTaskResult report an error.
     */
    private static final int ERROR_CHECK_AND_DOWNLOAD_CANCELLED = 20;

    CheckAndDownloadUpdateTask(TelemetrySessionProvider telemetrySessionProvider,
                               TaskLogConfiguration taskLogConfiguration,
                               AccountSettingsManager accountSettingsManager,
                               QueueInstallUpdateTaskCallback queueInstallUpdateTaskCallback,
                               SpeedMessage.Factory speedMessageFactory,
                               UpdateRequiredDiskspaceSetting updateRequiredDiskspaceSetting,
                               BackupAccountResolver backupAccountResolver,
                               CancellationToken cancellationToken,
                               StringResource strRes) {
        // The memory log is passed as a method reference, so getMemoryLog runs only when the base
        // class invokes it. The telemetry session is taken from the provider once, here.
        super(taskLogConfiguration::getMemoryLog, telemetrySessionProvider.get());
        this.taskLogConfiguration = taskLogConfiguration;
        // Only this argument and the callback are null-checked; the other dependencies are stored
        // as given.
        this.accountSettingsManager = Preconditions.checkNotNull(accountSettingsManager, "accountSettingsManager");
        this.queueInstallUpdateTaskCallback = Preconditions.checkNotNull(queueInstallUpdateTaskCallback, "queueInstallUpdateTaskCallback");
        this.speedMessageFactory = speedMessageFactory;
        this.updateRequiredDiskspaceSetting = updateRequiredDiskspaceSetting;
        this.backupAccountResolver = backupAccountResolver;
        this.cancellationToken = cancellationToken;
        this.strRes = strRes;
        // Matches the value in the @TaskId annotation.
        taskId = 11;
    }

    @Override
    public boolean cancelTask(CancellationSource source) {
        // Set cancellation to false until we actually have cancellation.
        transactionState = 1;

        // A download in progress notices the cancel after its next buffer write and then throws.
        cancellationToken.cancel(source);
        return false;
    }

    @Override
    public void doTask() {
        try (TaskLogConfiguration logConfiguration = taskLogConfiguration) {
            // Reset before each run so a cancel code from an earlier run does not reach this run's
            // getTaskResult. Later on, only the cancel path changes it again.
            errorCode.set(ERROR_ALL_OK);
            // The try-with-resources closes the log configuration even if checkUpdate throws.
            logConfiguration.attach(System.currentTimeMillis());
            LOGGER.info("Checking for updates");
            checkUpdate();
        }
    }

    private long getFreeDiskSpace(final String path) {
        // Integer division rounds down to whole megabytes. For example, 1,572,864,000 bytes / 1024
        // / 1024 = 1500 MB, and anything under 1 MB reads as 0. File.getUsableSpace also returns 0
        // when the path does not name a partition.
        return new File(path).getUsableSpace() / 1024 / 1024;
    }

    /**
     * Checked exception used only to leave checkUpdate early; it carries no message.
     */
    private static final class LowDiskSpaceException extends Exception {}

    private void checkFreeSpace(String location, final long requiredSpace, String space)
            throws LowDiskSpaceException {
        // A reading of 0 MB skips the check rather than failing. Otherwise, fewer megabytes than
        // required throws. For example, with 500 required, 300 available throws and 500 available
        // passes.
        final long availableSpace = getFreeDiskSpace(location);
        LOGGER.debug("Available {} space for update: {} MB", space, availableSpace);
        if (availableSpace == 0) {
            LOGGER.info("Disabled required {} space check, since reported disk space was 0 MB", space);
        } else if (availableSpace < requiredSpace) {
            LOGGER.warn("Insufficient {} space: {} MB required, {} MB available",
                    space, requiredSpace, availableSpace);
            throw new LowDiskSpaceException();
        }
    }

    /**
     * Runs the disk checks, creates the temp folder, downloads, verifies, and queues, in that
     * order. Failures other than a cancel are only logged and leave errorCode at ERROR_ALL_OK, so
     * no exception escapes this method.
     */
    private void checkUpdate() {
        LOGGER.info("Starting required disk space check");

        final SettingStore settingStore = accountSettingsManager.getSettingStore();
        // The required megabytes come from the account's setting store.
        final long requiredSpaceInMB = updateRequiredDiskspaceSetting.getValue(settingStore);

        LOGGER.debug("Required disk space for update: {} MB", requiredSpaceInMB);

        // update impacted number of components, so by doing following unconditional checks we are biased toward one
        // particular installation configuration. This is (IMO) acceptable. Possible install options.

        // 1. client and tmp are on one disk
        // 2. client and tmp on separate disks.

        try {
            // Both locations are compared against the same full requirement, not a sum. When the
            // install path and temp folder share a disk, the same free space is checked twice.
            checkFreeSpace(AppLayout.getInstallPath(), requiredSpaceInMB, "disk");
            final String tmpDir = System.getProperty("java.io.tmpdir");
            if (!Strings.isNullOrEmpty(tmpDir)) {
                // Skipped when java.io.tmpdir is null or empty.
                checkFreeSpace(tmpDir, requiredSpaceInMB, "temporary disk");
            }
        } catch (LowDiskSpaceException e) {
            // Low space ends the run quietly: nothing is downloaded and errorCode stays
            // ERROR_ALL_OK.
            return;
        }

        LOGGER.debug("starting update check");
        File tmpDir = null;
        try {
            // createTempFile makes a uniquely named empty file. Deleting it and creating a
            // directory with the same name reuses that unique name for the folder.
            tmpDir = File.createTempFile("b5update", null);
            if (!tmpDir.delete()) {
                LOGGER.warn("Unable to create temp folder for updates");
                return;
            }
            if (!tmpDir.mkdirs()) {
                LOGGER.warn("Unable to prepare temp folder for updates");
                return;
            }
            // Files are named update1.jar, update2.jar and so on, in the order the server lists
            // them.
            final ImmutableList<Path> updates = downloadUpdates(tmpDir.toPath());
            if (updates.isEmpty()) {
                LOGGER.info("Client is up to date.");
                // The empty folder is removed; the result of delete is not checked.
                tmpDir.delete();
            } else {
                LOGGER.info("Download from AS to " + tmpDir.getAbsolutePath());

             /*
             * Instead of queueing all downloaded updates for installation only the first one
             * is queued and the others are ignored.
             */
                if (!verifyJars(updates)) {
                    // Reached only when update1.jar does not exist, because verifyJars stops at
                    // the first missing file. An unsigned entry or a signer that does not match
                    // the keystore throws instead, and the outer catch handles it.
                    LOGGER.info("No JAR's were downloaded for update");
                    return;
                }
                // Same name downloadUpdates gives the first listed update.
                final File main = new File(tmpDir, "update1.jar");
                try {
                    // Exceptions from the callback are caught here, so they do not reach the outer
                    // catch that deletes the downloaded folder.
                    if (!queueInstallUpdateTaskCallback.queueUpdateTask(main.getAbsolutePath())) {
                        LOGGER.error("Failed to start installation update");
                    }
                } catch (Exception e) {
                    LOGGER.error("Failed to schedule ", e);
                }
            }
        } catch (Exception e) {
            // A message containing this text is logged as a plain warning without the stack trace;
            // anything else is logged with it.
            if (e.getMessage() != null && e.getMessage().contains("not enabled for automatic updates")) {
                LOGGER.warn(e.getMessage());
            } else {
                LOGGER.warn("Failed to process update request", e);
            }
            // tmpDir is still null if createTempFile itself threw; it may hold the refused downloads.
            if (tmpDir != null) {
                try {
                    // Deletes the folder and any partial or refused downloads inside it.
                    FileUtils.forceDirectoryDelete(tmpDir);
                } catch (IOException ex) {
                    LOGGER.warn("Unable to delete " + tmpDir, ex);
                }
            }
        }
    }

    /**
     * Resolves the backup account, fetches its update list, and streams each listed update into
     * updatesPath, returning the paths in list order. For example, with updates of 3 MB and 2 MB,
     * total progress is reset to 5 MB. After the first file totalCopied is 3 MB, and current
     * progress is reset to 2 MB for the second file.
     */
    private ImmutableList<Path> downloadUpdates(final Path updatesPath)
            throws BackupAccountCheckException, IOException, StoragePlatformException, InterruptedException {
        ImmutableList.Builder<Path> builder = ImmutableList.builder();

        final BackupAccountResolver.Result backupAccountResult = backupAccountResolver.resolve();

        final StorageServer storageServer = backupAccountResult.getStorageServer();

        final UpdateList updates = storageServer.getUpdates(backupAccountResult.getCredentials());
        final DownloadManager downloadManager = storageServer.getDownloadManager();

        // One 8 KiB buffer is reused for every file.
        final byte[] buffer = new byte[8192];

        // reset and update progress
        long totalSize = getTotalSize(updates);
        long totalCopied = 0;
        // Total progress is sized from the sizes in the list, before any bytes arrive.
        getTotalProgress().reset(totalSize);
        getTotalProgress().setMessageSource(speedMessageFactory.processed(getTotalProgress()));
        getCurrentProgress().clear();

        // Starts at 1, so the first listed update becomes update1.jar, the file checkUpdate
        // queues.
        int updateCount = 1;
        for (UpdateList.Update update : updates.getUpdates()) {
            final DownloadStreamSource source = downloadManager.download(update.getUri());

            try (InputStream inputStream = source.getInputStream()) {
                // A null file name shows as an empty message.
                getCurrentProgress().setMessage(Strings.nullToEmpty(source.getFileName()));

                final Path updatePath = updatesPath.resolve(String.format("update%d.jar", updateCount++));
                // The path is recorded before any bytes are written to it.
                builder.add(updatePath);

                getCurrentProgress().reset(update.getSize());
                long copied = 0;

                // Files.newOutputStream with no options creates the file, or truncates an existing
                // one.
                try (OutputStream outputStream = new BufferedOutputStream(Files.newOutputStream(updatePath))) {
                    int read;
                    // read returns -1 only at end of stream, so a read of 0 bytes keeps the loop
                    // going.
                    while ((read = inputStream.read(buffer)) > -1) {
                        outputStream.write(buffer, 0, read);

                        totalCopied += read;
                        copied += read;

                        getTotalProgress().update(totalCopied);
                        getCurrentProgress().update(copied);

                        // Checked after each chunk has been written, so a cancel can leave a
                        // partial file. checkUpdate's catch removes it with the folder.
                        if (cancellationToken.isCancelled()) {
                            getTotalProgress().setMessage(strRes.getString("ui.check.and.download.cancelled.title"));
                            // Set before throwing so getTaskResult reports an error for this run.
                            errorCode.set(ERROR_CHECK_AND_DOWNLOAD_CANCELLED);
                            // Both try-with-resources blocks close their streams as this exception
                            // passes out to checkUpdate.
                            throw new InterruptedException(strRes.getString("ui.check.and.download.cancelled.title"));
                        }
                    }
                }
            }
        }

        // Reached only when every update has downloaded without a cancel.
        getCurrentProgress().clear();

        return builder.build();
    }

    @Override
    public TaskResult getTaskResult() {
        final TaskResult result = new TaskResult();
        // Within this class only the cancel path sets a non-OK code, so download, verification and
        // disk failures still produce a success result.
        if (errorCode.get() != ERROR_ALL_OK) {
            // Set error.
            result.setError(getTaskResultOnError());
        } else {
            result.setSuccess(getTaskResultOnSuccess());
        }
        return result;
    }

    private long getTotalSize(UpdateList updates) {
        // Sums the listed sizes in the same unit the updates report. For example, sizes 10, 20 and
        // 30 give 60.
        long totalSize = 0;
        for (UpdateList.Update update : updates.getUpdates()) {
            totalSize += update.getSize();
        }
        return totalSize;
    }

    /**
     * Loads a keystore from the classpath resource "keystore" beside this class. It then checks
     * the paths in order and returns true once at least one file exists. Any unsigned content
     * entry, or a first signer certificate that isTrusted rejects, throws instead of returning
     * false.
     */
    private boolean verifyJars(ImmutableList<Path> updates) throws IOException, GeneralSecurityException {
        boolean updateFound = false;
        // get the keystore
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        // get keystore from classpath
        try (InputStream keyStream = CheckAndDownloadUpdateTask.class.getResourceAsStream("keystore")) {
            // With a null password, the keystore's integrity is not checked. If the resource is
            // absent, the stream is null, load creates an empty keystore, and every signed entry
            // then fails isTrusted.
            keystore.load(keyStream, null);
        }
        for (Path updatePath : updates) {
            File file = updatePath.toFile();
            if (!file.exists()) {
                // break, not continue: once one file is missing, no later file is examined.
                break;
            }

            // we passed the keystore, we are going to have something to install
            updateFound = true;

            // enumerate all the entries in the jar file entry list
            try (JarFile jarFile = new JarFile(file, true)) {
                Enumeration<JarEntry> en = jarFile.entries();
                // optimisation
                Certificate lastChekedCert = null;

                while (en.hasMoreElements()) {
                    JarEntry entry = en.nextElement();
                    try (InputStream in = jarFile.getInputStream(entry)) {
                        // JarFile checks an entry's signature and fills getCertificates only after
                        // the entry's stream has been read to the end. Without this copy, every
                        // entry would look unsigned.
                        ByteStreams.copy(in, ByteStreams.nullOutputStream());
                    }
                    // Null for entries that carry no signature.
                    Certificate[] jarCerts = entry.getCertificates();
                    if (jarCerts == null) {
                        // Directories and entries under META-INF/, where the manifest and
                        // signature files live, may be unsigned.
                        if (!entry.isDirectory() && !entry.getName().startsWith("META-INF/")) {
                            throw new IOException("jar verification failed, entry "
                                    + entry.getName() + " is not signed");
                        }
                        continue;
                    }

                    // Compares only with the previous entry's certificate, so alternating signers
                    // are each checked again.
                    if (lastChekedCert != null && lastChekedCert.equals(jarCerts[0])) {
                        continue; /* it is the same cert, do no need to check */
                    }
                    // Only the first certificate in the array is examined; the others are ignored.
                    if (!isTrusted(keystore, (X509Certificate)jarCerts[0])) {
                        throw new GeneralSecurityException("Untrusted jar signer:"
                                + ((X509Certificate)jarCerts[0]).getSubjectDN().getName());
                    }
                    lastChekedCert = jarCerts[0];
                }
            }
        }
        return updateFound;
    }

    /**
     * Returns true when the certificate itself is in the keystore. Otherwise it takes the first
     * keystore certificate whose subject name string equals the certificate's issuer name and
     * checks the signature with that key. It looks one level up only, so the signer must be issued
     * directly by a keystore certificate. It returns false when no subject matches.
     */
    private boolean isTrusted(KeyStore store, X509Certificate cert)
            throws GeneralSecurityException {
        // Null when no keystore entry holds an equal certificate.
        String currentWrappedCertAlias = store.getCertificateAlias(cert);
        if (currentWrappedCertAlias != null) {
            return true;
        }

        // find the certificate in the keystore whose subject is the issuer of the given
        // certificate and verify the certificate against its public key
        Enumeration<String> storeAliasEnumeration = store.aliases();
        X509Certificate issuerCert = null;
        String certIssuerDN = cert.getIssuerDN().getName();
        while (storeAliasEnumeration.hasMoreElements()) {
            String currentAlias = storeAliasEnumeration.nextElement();
            X509Certificate trustedCandidate;
            try {
                trustedCandidate = (X509Certificate) store.getCertificate(currentAlias);
            } catch (Exception issue) {
                // Skips entries that cannot be read or are not X.509 certificates, such as when
                // the cast fails.
                continue; // untrusted certificate.
            }
            // Names are compared as exact strings; the first matching alias wins, even if later
            // entries share that subject.
            if (certIssuerDN.equals(trustedCandidate.getSubjectDN().getName())) {
                issuerCert = trustedCandidate;
                break;
            }
        }
        if (issuerCert == null) {
            return false;
        }
        // A bad signature throws here rather than returning false; the exception travels through
        // verifyJars to checkUpdate's catch.
        cert.verify(issuerCert.getPublicKey());
        return true;
    }

    @Override
    public boolean equals(Object o) {
        // Every instance of this class equals every other, so equality-based collections and
        // lookups treat them all as one task.
        return ((o == this) || (o instanceof CheckAndDownloadUpdateTask));
    }

    @Override
    public int hashCode() {
        // A constant per class, consistent with equals.
        return Objects.hashCode(CheckAndDownloadUpdateTask.class);
    }
}
