/*
 * Adds VSS writer participation around a Win32VssBackupSet. start prepares for backup, requires
 * the writers to be stable, and lets the inner set create the snapshots. It then requires the
 * writers to be stable or waiting for backup completion, and finally scans the included writers'
 * components for features the backup does not handle. Writer checks only consider writers whose id
 * matches an included component. Cancellation at any step makes start return quietly, whereas a
 * writer or feature failure throws. done runs backup completion, setBackupSucceeded forwards each
 * component's result, and the volume, abort and close calls pass straight to the inner set.
 */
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

public class Win32VssBackupSetWithWriters implements VssBackupSet {
  private static final Logger LOGGER = LoggerFactory.getLogger(Win32VssBackupSetWithWriters.class);

  private final Win32VssBackupSet snapshotSet;
  /**
   * The explicitly included components. Their writer ids filter the status checks, and their
   * logical paths and names filter the feature check.
   */
  private final List<VssWriterComponentId> components;
  private final StringResource strRes;
  private final IssueHandler issueHandler;
  private final Win32VssBackupComponents backup;
  private final VssErrorSupport errorSupport;
  private final VssVolumeProvider vssVolumeProvider;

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

    // Builds the Issue objects reported for writers in an unexpected state.
    errorSupport = new VssErrorSupport(strRes);

    this.vssVolumeProvider = vssVolumeProvider;
  }

  /**
   * The issueHandler parameter shadows the field. On cancellation it returns false without
   * reporting anything, so callers must check the token to tell cancellation from failure. Each
   * participating writer that is neither stable nor in expectedState is reported, not just the
   * first one.
   */
  boolean checkWriterStatus(VssWriterState expectedState, CancellationToken cancellationToken,
                            IssueHandler issueHandler, String errorKey) {
    backup.gatherWriterStatus(cancellationToken);
    if (cancellationToken.isCancelled()) {
      return false;
    }

    // After the snapshot, every participating writer's state is logged, healthy ones included,
    // with the error in hex, e.g. 255 is shown as "ff".
    boolean afterSnapshot = expectedState == VssWriterState.VSS_WS_WAITING_FOR_BACKUP_COMPLETE;
    boolean success = true;
    for (int i = 0; i < backup.getWriterStatusCount(); i++) {
      VssWriterStatus status = backup.getWriterStatus(i);

      if (afterSnapshot && isWriterInstanceParticipatingInBackup(status.getWriterId())) {
        LOGGER.info(strRes.format("vss.writer.status.0.1.2",
          status.getWriterName(),
          status.getWriterState().getWriterStateText(strRes),
          Integer.toHexString(status.getError())));
      }

      if (status.getWriterState() != VssWriterState.VSS_WS_STABLE &&
        status.getWriterState() != expectedState &&
        isWriterInstanceParticipatingInBackup(status.getWriterId())) {

        success = false;

        Issue issue = errorSupport.newWriterStatusError(status, errorKey);
        LOGGER.error(issue.format(strRes));
        issueHandler.handle(issue);
      }
    }

    return success;
  }

  /**
   * A writer participates when any included component has its writer id.
   */
  private boolean isWriterInstanceParticipatingInBackup(VssWriterId writerId) {
    for (VssWriterComponentId component : components) {
      if (component.getWriterId().equals(writerId)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isEnabled() {
    return true;
  }

  public boolean isPersistent() {
    return snapshotSet.isPersistent();
  }

  public UUID getId() {
    return snapshotSet.getId();
  }

  public Iterable<VssWriterComponentId> getExplicitlyIncludedComponents() {
    return components;
  }

  public void start(CancellationToken cancellationToken) {
    backup.prepareForBackup(cancellationToken);

    if (cancellationToken.isCancelled()) {
      return;
    }

    // A false result can mean cancellation or bad writer states, so the token is checked again to
    // decide between returning and throwing.
    if (!checkWriterStatus(
      VssWriterState.VSS_WS_STABLE,
      cancellationToken,
      issueHandler,
      "vss.error.unexpected.writer.state.while.preparing.for.snapshot.creation")) {

      if (cancellationToken.isCancelled()) {
        return;
      } else {
        throw new VssException(strRes.getString("vss.snapshot.preparation.failed"));
      }
    }

    // Creates the snapshots through the inner set, including the freeze monitor and the
    // device-object check.
    snapshotSet.start(cancellationToken);

    if (cancellationToken.isCancelled()) {
      return;
    }

    // After creation, writers may be stable or waiting for backup completion; the same error key
    // is reused.
    if (!checkWriterStatus(
      VssWriterState.VSS_WS_WAITING_FOR_BACKUP_COMPLETE,
      cancellationToken,
      issueHandler,
      "vss.error.unexpected.writer.state.while.preparing.for.snapshot.creation")) {

      if (cancellationToken.isCancelled()) {
        return;
      } else {
        throw new VssException(strRes.getString("vss.snapshot.creation.failed"));
      }
    }

    // Runs only after both writer checks pass, and never after cancellation.
    unsupportedFeatureCheck(backup, components, strRes, issueHandler);
  }

  public boolean isVolumeDeduplicationSupported(TreePath mountPoint) {
    return VssFunctions.isDeduplicationSupported(mountPoint, this, strRes);
  }

  public Optional<Function<TreePath, TreePath>> createMountPointRedirectionFunction(
    Volume volume,
    TreePath mountPoint,
    FileRedirectTracker fileRedirectTracker) {

    return VssUtils.createMountPointRedirectionFunction(
      vssVolumeProvider,
      this,
      volume,
      mountPoint,
      fileRedirectTracker,
      strRes);
  }

  /**
   * Each native writer and component object is closed by try-with-resources after use. Unsupported
   * features are counted across every component before a single exception is thrown, but a missing
   * component name is fatal at once.
   */
  void unsupportedFeatureCheck(
    Win32VssBackupComponents backup,
    List<VssWriterComponentId> components,
    StringResource strRes,
    IssueHandler issueHandler) {

    LOGGER.debug("Checking writer components for unsupported features.");
    int componentErrorCount = 0;
    int writerComponentsCount = backup.getWriterComponentsCount();
    for (int i = 0; i < writerComponentsCount; i++) {
      try (Win32VssWriterComponents writerComponents = backup.getWriterComponents(i)) {
        VssWriterId writerId = writerComponents.getWriterId();
        // check only the writers that have components included in the backup
        if (!components.stream().anyMatch(it -> it.getWriterId().equals(writerId))) {
          continue;
        }
        int componentCount = writerComponents.getComponentCount();
        for (int j = 0; j < componentCount; j++) {
          try (Win32VssWriterComponent component = writerComponents.getComponent(j)) {
            Optional<String> logicalPath = component.getLogicalPath();
            Optional<String> componentName = component.getComponentName();
            if (!componentName.isPresent()) {
              String errorKey = "vss.failed.to.get.component.name";
              issueHandler.handle(Issue.fatal(errorKey));
              throw new VssException(strRes.getString(errorKey));
            }
            String name = componentName.get();
            // check unsupported feature only for the writer component that will be part of the backup
            // based on backup's included vss components
            if (!components.stream().anyMatch(it -> it.getLogicalPath().equals(logicalPath) && it.getName().equalsIgnoreCase(name))) {
              continue;
            }
            String unsupportedFeatureErrorKey = "vss.unsupported.feature.for.component.0.1";
            // One component can add two errors: partial files and alternate location mappings each
            // add one, so a component with both raises the count by 2.
            if (component.getPartialFileCount() > 0) {
              String unsupportedFeatureName = strRes.getString("vss.unsupported.feature.partial.files");
              issueHandler.handle(Issue.fatal(unsupportedFeatureErrorKey, name, unsupportedFeatureName));
              LOGGER.error(MessageFormat.format(strRes.getString(unsupportedFeatureErrorKey), name, unsupportedFeatureName));
              componentErrorCount++;
            }
            if (component.getAlternateLocationMappingCount() > 0) {
              String unsupportedFeatureName = strRes.getString("vss.unsupported.feature.alternate.mapping");
              issueHandler.handle(Issue.fatal(unsupportedFeatureErrorKey, name, unsupportedFeatureName));
              LOGGER.error(MessageFormat.format(strRes.getString(unsupportedFeatureErrorKey), name, unsupportedFeatureName));
              componentErrorCount++;
            }
          }
        }
      }
    }
    if (componentErrorCount > 0) {
      throw new VssUnsupportedFeatureException(strRes.getString("vss.unsupported.feature.detected"));
    }
  }

  public void abort(CancellationSource source) {
    snapshotSet.abort(source);
  }

  public void setBackupSucceeded(VssWriterComponentId componentId, boolean succeeded) {
    backup.setBackupSucceeded(componentId, succeeded);
  }

  public void done(CancellationToken cancellationToken) {
    // If cancelled beforehand, completion is never started. A cancellation during the wait is only
    // logged.
    if (cancellationToken.isCancelled()) {
      return;
    }

    LOGGER.info(strRes.getString("starting.vss.backup.completion"));
    try (VssAsync async = backup.backupComplete()) {
      async.waitAndCheck(cancellationToken, error ->  strRes.getString("vss.backup.completion.failed"));
    }

    if (cancellationToken.isCancelled()) {
      LOGGER.info(strRes.getString("vss.backup.completion.cancelled"));
    } else {
      LOGGER.info(strRes.getString("vss.backup.completion.successful"));
    }
  }

  public Optional<String> saveAsXML() {
    return snapshotSet.saveAsXML();
  }

  @Override
  public String getVolumeNameForPath(String path) throws IOException {
    return snapshotSet.getVolumeNameForPath(path);
  }

  @Override
  public boolean isVolumeSupported(String volumeName) {
    return snapshotSet.isVolumeSupported(volumeName);
  }

  @Override
  public VssSnapshot addVolume(String volumeName, VssProvider provider) {
    return snapshotSet.addVolume(volumeName, provider);
  }

  public Optional<VssSnapshot> getForVolume(String volumeName) {
    return snapshotSet.getForVolume(volumeName);
  }

  @Override
  public void close() {
    snapshotSet.close();
  }
}
