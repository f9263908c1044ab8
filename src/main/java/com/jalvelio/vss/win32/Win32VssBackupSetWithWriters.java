package com.jalvelio.vss.win32;

import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.TreePath;
import com.jalvelio.scan.Volume;
import com.jalvelio.vss.VssBackupSet;
import com.jalvelio.vss.VssProvider;
import com.jalvelio.vss.VssUnsupportedFeatureException;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.snapshot.VssSnapshot;
import com.jalvelio.vss.VssException;
import com.jalvelio.vss.VssWriterId;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a set of volume snapshots taken for backup that includes writer components.
 *
 */
public class Win32VssBackupSetWithWriters implements VssBackupSet {
  private static final Logger LOGGER =
      LoggerFactory.getLogger(Win32VssBackupSetWithWriters.class);
  /**
   * Volume and snapshot work is delegated to this set; this class adds the writer steps around it.
   */
  private final Win32VssBackupSet snapshotSet;
  /**
   * Decides which writers and which components count as taking part in the backup.
   */
  private final List<VssWriterComponentId> components;
  private final StringResource strRes;
  private final IssueHandler issueHandler;
  private final Win32VssBackupComponents backup;
  private final VssErrorSupport errorSupport;
  private final VssVolumeProvider vssVolumeProvider;

  /**
   * Creates a new instance.
   *
   * @param strRes string resource provider
   * @param issueHandler an issue handler
   * @param backup a collection of writer components
   * @param snapshotSet the snapshot set
   * @param components a list of components
   */
  Win32VssBackupSetWithWriters(
      StringResource strRes,
      IssueHandler issueHandler,
      Win32VssBackupComponents backup,
      Win32VssBackupSet snapshotSet,
      List<VssWriterComponentId> components,
      VssVolumeProvider vssVolumeProvider) {
    this.strRes = strRes;
    this.issueHandler = issueHandler;
    this.backup = backup;
    this.snapshotSet = snapshotSet;
    this.components = components;
    this.errorSupport = new VssErrorSupport(strRes);
    this.vssVolumeProvider = vssVolumeProvider;
  }

  /**
   * Gathers status information about VSS writers and checks that all writers are in an expected
   * state.
   *
   * <p>This method works as follows:
   *
   * <ol>
   * <li>{@linkplain Win32VssBackupComponents#gatherWriterStatus(CancellationToken) Gathers}
   * information about participating writers.
   * <li>For each writer that participates in the backup, checks that it is in the
   * {@code VSS_WS_STABLE} state or {@code expectedState}.
   * <li>If at least one writer participating in the backup is found to be in an unexpected state,
   * {@code issueHandler} is invoked for each such writer and this method returns {@code false}.
   * </ol>
   *
   * @param expectedState a writer state that is considered expected (in addition to the stable
   *     state)
   * @param cancellationToken a cancellation token
   * @param issueHandler an issue handler invoked if at least one writer is in an unexpected state
   * @param errorKey the message key that identifies the error message displayed if at least one
   *     writer is in an unexpected state
   * @return {@code false} if at least one writer is in an unexpected state or if the operation is
   *     {@linkplain CancellationToken#isCancelled() cancelled}, {@code true} otherwise
   */
  boolean checkWriterStatus(
      VssWriterState expectedState,
      CancellationToken cancellationToken,
      IssueHandler issueHandler,
      String errorKey) {
    // Status must be gathered before the count and entries below are read. A cancelled gather
    // returns false without reporting any issue.
    backup.gatherWriterStatus(cancellationToken);

    if (cancellationToken.isCancelled()) {
      return false;
    }
    boolean success = true;
    for (int i = 0; i < backup.getWriterStatusCount(); ++i) {
      VssWriterStatus status = backup.getWriterStatus(i);
      // skip writers that are in the "stable" state
      if (status.getWriterState() == VssWriterState.VSS_WS_STABLE
          // skip writers that are in the expected state
          || status.getWriterState() == expectedState
          // same for non-participating writers
          || !isWriterInstanceParticipatingInBackup(status.getWriterId())) {
        continue;
      }

      // The loop continues after a failure, so every writer in a bad state is reported, not only
      // the first.
      success = false;
      Issue issue = errorSupport.newWriterStatusError(status, errorKey);
      LOGGER.error(issue.format(strRes));
      issueHandler.handle(issue);
    }

    return success;
  }

  /**
   * A writer takes part if any selected component has its writer id.
   */
  private boolean isWriterInstanceParticipatingInBackup(VssWriterId writerId) {
    return components.stream()
        .anyMatch(it -> it.getWriterId().equals(writerId));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isEnabled() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isPersistent() {
    return snapshotSet.isPersistent();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public UUID getId() {
    return snapshotSet.getId();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Iterable<VssWriterComponentId> getExplicitlyIncludedComponents() {
    return components;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getVolumeNameForPath(String path) throws IOException {
    return snapshotSet.getVolumeNameForPath(path);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isVolumeSupported(String volumeName) {
    return snapshotSet.isVolumeSupported(volumeName);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public VssSnapshot addVolume(String volumeName, VssProvider provider) {
    return snapshotSet.addVolume(volumeName, provider);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Optional<VssSnapshot> getForVolume(String volumeName) {
    return snapshotSet.getForVolume(volumeName);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void start(CancellationToken cancellationToken) {
    // The order is fixed: PrepareForBackup, a writer check, DoSnapshotSet, a second writer check,
    // then the feature check. Cancellation at any step returns quietly without throwing.
    backup.prepareForBackup(cancellationToken);

    if (cancellationToken.isCancelled()) {
      return;
    }

    // Here expectedState is VSS_WS_STABLE itself, so only stable writers pass.
    if (!checkWriterStatus(VssWriterState.VSS_WS_STABLE,
        cancellationToken, issueHandler,
        "vss.error.unexpected.writer.state.while.preparing.for.snapshot.creation")) {
      // A false result caused by cancellation is not treated as a failure.
      if (cancellationToken.isCancelled()) {
        return;
      }
      throw new VssException(strRes.getString("vss.snapshot.preparation.failed"));
    }

    snapshotSet.start(cancellationToken);

    if (cancellationToken.isCancelled()) {
      return;
    }

    // After the snapshot, writers may be either stable or waiting for backup completion. This
    // check reports issues under the same message key as the preparation check.
    if (!checkWriterStatus(VssWriterState.VSS_WS_WAITING_FOR_BACKUP_COMPLETE,
        cancellationToken, issueHandler,
        "vss.error.unexpected.writer.state.while.preparing.for.snapshot.creation")) {
      if (cancellationToken.isCancelled()) {
        return;
      }
      throw new VssException(strRes.getString("vss.snapshot.creation.failed"));
    }

    // Runs only once the snapshot exists and the writers passed both checks.
    unsupportedFeatureCheck(backup, components, strRes, issueHandler);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isVolumeDeduplicationSupported(TreePath mountPoint) {
    return VssFunctions.isDeduplicationSupported(mountPoint, this, strRes);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Optional<Function<TreePath, TreePath>> createMountPointRedirectionFunction(Volume volume,
      TreePath mountPoint, FileRedirectTracker fileRedirectTracker) {
    return VssUtils.createMountPointRedirectionFunction(vssVolumeProvider, this, volume, mountPoint,
        fileRedirectTracker, strRes);
  }

  /**
   * Checks whether the backup includes relevant writer components that have partial files or
   * alternate location mappings (throwing an exception if they do).
   *
   * @param backup a helper object that provides writer-related information
   * @param components the components selected for backup including all writers that have
   *                  components
   * @param strRes string resource provider
   * @param issueHandler an issue handler
   * @throws com.jalvelio.vss.VssUnsupportedFeatureException if the backup includes components that
   *     this library does not support
   */
  void unsupportedFeatureCheck(
      Win32VssBackupComponents backup,
      List<VssWriterComponentId> components,
      StringResource strRes,
      IssueHandler issueHandler) {
    LOGGER.debug("Checking writer components for unsupported features.");

    int componentErrorCount = 0;
    // The component count is read once, before the loop starts.
    for (int i = 0, writerComponentsCount = backup.getWriterComponentsCount();
         i < writerComponentsCount; ++i) {
      // try-with-resources closes each writer's components on continue and on throw as well.
      try (Win32VssWriterComponents writerComponents = backup.getWriterComponents(i)) {
        // check whether the writer that has this component is among the writers participating
        // in the backup set; if not, ignore the component
        VssWriterId writerId = writerComponents.getWriterId();
        // Components of writers that take part in no selected component are skipped.
        if (!components.stream().anyMatch(it -> it.getWriterId().equals(writerId))) {
          continue;
        }

        for (int j = 0, count = writerComponents.getComponentCount(); j < count; ++j) {
          try (Win32VssWriterComponent component = writerComponents.getComponent(j)) {
            Optional<String> logicalPath = component.getLogicalPath();
            Optional<String> componentName = component.getComponentName();

            // A missing name is fatal at once. Feature problems, by contrast, are counted and
            // reported together at the end.
            if (!componentName.isPresent()) {
              String errorKey = "vss.failed.to.get.component.name";
              issueHandler.handle(Issue.fatal(errorKey));
              throw new VssException(strRes.getString(errorKey));
            }

            // The match uses only logical path and name, across all selected components. Names
            // compare ignoring case; paths compare as Optionals, so an empty path matches only an
            // empty one.
            String name = componentName.get();
            // check whether the component is among the ones participating in the backup;
            // if not, ignore the component
            if (!components.stream().anyMatch(it ->
                it.getLogicalPath().equals(logicalPath) && it.getName().equalsIgnoreCase(name))) {
              continue;
            }

            // One component with both partial files and alternate mappings counts as two errors.
            String unsupportedFeatureKey = "vss.unsupported.feature.for.component.0.1";
            // verify that the component doesn't have partial files
            if (component.getPartialFileCount() > 0) {
              String partialFiles = strRes.getString("vss.unsupported.feature.partial.files");
              issueHandler.handle(Issue.fatal(unsupportedFeatureKey, name, partialFiles));
              LOGGER.error(MessageFormat.format(
                  strRes.getString(unsupportedFeatureKey), name, partialFiles));
              ++componentErrorCount;
            }

            // check whether the component has alternate location mappings
            if (component.getAlternateLocationMappingCount() > 0) {
              String alternateMapping = strRes.getString(
                  "vss.unsupported.feature.alternate.mapping");
              issueHandler.handle(Issue.fatal(unsupportedFeatureKey, name, alternateMapping));
              LOGGER.error(MessageFormat.format(
                  strRes.getString(unsupportedFeatureKey), name, alternateMapping));
              ++componentErrorCount;
            }
          }
        }
      }
    }

    // All components are reported before this throws; a count of 0 passes.
    if (componentErrorCount > 0) {
      throw new VssUnsupportedFeatureException(
          strRes.getString("vss.unsupported.feature.detected"));
    }
  }

  @Override
  public void start(CancellationToken cancellationToken, IssueHandler issueHandler) {
    // Issues go to the handler this set was created with.
    start(cancellationToken);
  }

  @Override
  public void done(CancellationToken cancellationToken, IssueHandler issueHandler) {
    done(cancellationToken);
  }

  @Override
  public void abort(String source) {
    abort(CancellationSource.fromValue(source));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void abort(CancellationSource source) {
    snapshotSet.abort(source);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setBackupSucceeded(VssWriterComponentId componentId, boolean succeeded) {
    // Unlike the plain snapshot set, success is passed on to the writer components.
    backup.setBackupSucceeded(componentId, succeeded);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void done(CancellationToken cancellationToken) {
    // If already cancelled, BackupComplete is never sent.
    if (cancellationToken.isCancelled()) {
      return;
    }

    LOGGER.info(strRes.getString("starting.vss.backup.completion"));
    // BackupComplete is awaited; the cancellation state after the wait decides which outcome is
    // logged.
    try (VssAsync async = backup.backupComplete()) {
      async.waitAndCheck(cancellationToken,
          error -> strRes.getString("vss.backup.completion.failed"));
    }

    if (cancellationToken.isCancelled()) {
      LOGGER.info(strRes.getString("vss.backup.completion.cancelled"));
    } else {
      LOGGER.info(strRes.getString("vss.backup.completion.successful"));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Optional<String> saveAsXML() {
    return snapshotSet.saveAsXML();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void close() {
    snapshotSet.close();
  }
}
