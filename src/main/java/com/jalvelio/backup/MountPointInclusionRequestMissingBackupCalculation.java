/*
 * Asks the backup context which entries of one mount point's index are missing online, and stores
 * the resulting range list on the accumulator. The request carries the backup date in seconds, the
 * index id, the mount's volume deduplication flag and the telemetry session. Cancellation is
 * checked only before the request starts. Interrupted I/O becomes PayloadInterruptedException;
 * other I/O and storage platform failures become PayloadProduceException with a localized message.
 */
package com.jalvelio.backup;

import com.jalvelio.MountPointCalculation;
import com.jalvelio.StatisticsAccumulator;
import com.jalvelio.backup.statistics.BackupAccumulator;
import com.jalvelio.backup.statistics.BackupResult;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.RangeList;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.thread.NamedThreadScope;
import com.jalvelio.common.TreePath;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.talrotro.telemetry.TelemetrySession;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.MessageFormat;
import java.util.UUID;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This calculation requests the list of missing entries for the mount point index from the backup context and
 * hands it to the accumulator.
 */
public class MountPointInclusionRequestMissingBackupCalculation implements MountPointCalculation<BackupProgress, BackupResult> {
    private static final Logger LOGGER = LoggerFactory.getLogger(MountPointInclusionRequestMissingBackupCalculation.class);
    private final BackupContext backupContext;
    private final UUID indexId;
    private final BackupAccumulator accumulator;
    private final CancellationToken cancellationToken;
    private final TreePath mountPoint;
    private final StringResource strRes;
    /**
     * Evaluated against this calculation's mount point each time isVolumeDeduplicationSupported
     * runs.
     */
    private final Predicate<TreePath> volumeDeduplicationSupported;
    private final TelemetrySession telemetrySession;

    public MountPointInclusionRequestMissingBackupCalculation(BackupContext backupContext,
                                                              UUID indexId,
                                                              BackupAccumulator accumulator,
                                                              CancellationToken cancellationToken,
                                                              TreePath mountPoint,
                                                              StringResource strRes,
                                                              Predicate<TreePath> volumeDeduplicationSupported,
                                                              TelemetrySession telemetrySession) {
        this.backupContext = backupContext;
        this.indexId = indexId;
        this.accumulator = accumulator;
        this.cancellationToken = cancellationToken;
        this.mountPoint = mountPoint;
        this.strRes = strRes;
        this.volumeDeduplicationSupported = volumeDeduplicationSupported;
        this.telemetrySession = telemetrySession;
    }

    @Override
    public String getName() {
        return String.format("%s request-missing", mountPoint.getDisplayName());
    }

    @Override
    public StatisticsAccumulator<BackupProgress, BackupResult> getAccumulator() {
        return accumulator;
    }

    /**
     * If cancellation has been requested, do nothing. Otherwise execute the calculation sequence.
     * 
     * @throws PayloadInterruptedException When an {@link InterruptedIOException} occurs while reading.
     * @throws PayloadProduceException When an {@link IOException} or {@link StoragePlatformException} occurs while reading.
     */
    @Override
    public void execute() {
        // Returns without requesting anything when already cancelled, so the accumulator's missing
        // list is left as it was.
        if (cancellationToken.isCancelled()) { return; }

        final String mountPointDisplayPath = mountPoint.getDisplayPath(File.separator);
        // Thread scope named after the mount path, closed on every exit from the block, including
        // exceptions.
        try (NamedThreadScope ignored = new NamedThreadScope("Request Missing Mount Point " + mountPointDisplayPath)) {
            LOGGER.info(strRes.format("ui.backup.started.identify.missing", mountPointDisplayPath));

            try {
                // No cancellation check runs between starting this request and storing its result.
                final RangeList missingEntries = backupContext.getMissingEntries(
                        backupContext.getBackupDateInSeconds(),
                        indexId,
                        isVolumeDeduplicationSupported(),
                        telemetrySession);
                // Reached only when the request succeeds; on any failure the accumulator gets no
                // list from this run.
                accumulator.setOnlineMissingEntriesList(missingEntries);
            }
            catch (InterruptedIOException e) {
                final String message = MessageFormat.format(strRes.getString("cancelled.backup.of.0"), mountPointDisplayPath);
                throw new PayloadInterruptedException(message, e);
            }
            catch (IOException | StoragePlatformException e) {
                // Storage platform failures get the same message as I/O errors, built from the
                // root cause's message, with the original exception kept as the cause.
                final String message = strRes.format("error.during.backup.of.0.reason.1",
                        mountPointDisplayPath, Throwables.getRootCause(e).getMessage());
                throw new PayloadProduceException(message, e);
            }
        }

    }

    /**
     * Package-private and marked for tests; it runs the predicate again on every call instead of
     * caching the result.
     */
    @VisibleForTesting
    boolean isVolumeDeduplicationSupported() {
        return volumeDeduplicationSupported.test(mountPoint);
    }
}
