/*
 * Drives the VSS restore of one selected component set over a backup-components object shared with
 * the client. `start` prepares output locations, runs pre-restore and gathers writer status, then
 * checks writers and components for pre-restore failures. `done` runs post-restore and repeats the
 * same checks using post-restore message keys. `abort` sends post-restore only if `done` has not
 * already done so, which `postRestoreCalled` tracks. Each check logs and reports every failure as
 * an issue before throwing a single `VssException` that carries the failure count.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.common.CancellationSource;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.vss.VssRestoreSet;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.selection.VssComponentRestoreSet;
import com.jalvelio.vss.VssException;
import com.jalvelio.vss.VssFileRestoreStatus;
import com.jalvelio.vss.VssWriterId;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper around a set of components to restore.
 */
public class Win32VssRestoreSet implements VssRestoreSet {

    private static final Logger LOGGER = LoggerFactory.getLogger(Win32VssRestoreSet.class);

    private final StringResource strRes;
    /**
     * Builds the issues for non-stable writers from their status.
     */
    private final VssErrorSupport errorSupport;
    private final IssueHandler issueHandler;
    private final Win32VssBackupComponents backup;
    private final VssComponentRestoreSet componentSet;
    /**
     * Set in `done` just before `postRestore`, so a later `abort` does nothing even if that call
     * threw; a cancelled `done` leaves it false.
     */
    private boolean postRestoreCalled;

    Win32VssRestoreSet(
            StringResource strRes,
            IssueHandler issueHandler,
            Win32VssBackupComponents backup,
            VssComponentRestoreSet componentSet
    ) {
        this.strRes = strRes;
        errorSupport = new VssErrorSupport(strRes);
        this.issueHandler = issueHandler;
        this.backup = backup;
        this.componentSet = componentSet;
    }

    @Override
    public Iterable<VssWriterComponentId> getExplicitlyIncludedComponents() {
        // A lazy Guava view that maps each entry to its component id when iterated.
        return Iterables.transform(componentSet.getComponents(), VssComponentRestoreSet.Entry::getComponentId);
    }

    /**
     * Sets restore status.
     */
    @Override
    public void setFileRestoreStatus(VssWriterComponentId componentId, VssFileRestoreStatus status) {
        LOGGER.debug("Component '{}' restore status set to '{}'.", componentId, status);
        backup.setFileRestoreStatus(componentId, status);
    }

    @Override
    public void start(CancellationToken cancellationToken) {
        LOGGER.debug("Preparing output file locations");
        // Every service gets the full component list, and this happens before `preRestore`.
        componentSet.getRestoreVssComponentServices().forEach(
                vssRestoreComponentService -> vssRestoreComponentService.prepareComponentOutputLocation(componentSet.getComponents())
        );
        LOGGER.debug("Preparing for vss restore.");
        backup.preRestore(cancellationToken);
        // Cancellation is checked only between steps; a cancelled start returns quietly, with no
        // status checks and no post-restore.
        if (cancellationToken.isCancelled()) {
            return;
        }
        LOGGER.debug("Gathering writer status.");
        backup.gatherWriterStatus(cancellationToken);
        if (cancellationToken.isCancelled()) {
            return;
        }
        // The writer check throws on any non-stable writer, so component checks run only when
        // every writer is stable; the returned map supplies writer names for component messages.
        Map<VssWriterId, VssWriterStatus> writers = checkWriterStatusForErrorMessages(
                issueHandler,
                "vss.error.unexpected.writer.state.while.preparing.for.restore",
                "vss.a.writer.failed.while.preparing.for.restore",
                "vss.0.writers.failed.while.preparing.for.restore");
        checkWriterComponentsForErrorMessages(
                issueHandler,
                "writer.0.component.1.failed.with.2.while.preparing.for.restore",
                "vss.a.component.failed.while.preparing.for.restore",
                "vss.0.components.failed.while.preparing.for.restore",
                getWriterNameLookup(writers),
                Win32VssWriterComponent::getPreRestoreFailureMsg
        );
    }

    /**
     * Records every writer status by writer id, where a later status with the same id replaces an
     * earlier one, and counts the non-stable writers. Example: with three writers, two of them
     * failed, both are logged and the multiple-writer message is thrown with count 2; exactly one
     * failure throws the single-writer message, which has no count.
     */
    private Map<VssWriterId, VssWriterStatus> checkWriterStatusForErrorMessages(
            IssueHandler issues,
            String specificWriterErrorKey,
            String singleWriterErrorKey,
            String multipleWriterErrorKey
    ) {
        LOGGER.debug("Checking writer status for error messages.");
        int writerErrorCount = 0;
        Map<VssWriterId, VssWriterStatus> writers = Maps.newHashMap();
        int writerStatusCount = backup.getWriterStatusCount();
        for (int i=0; i < writerStatusCount; i++) {
            VssWriterStatus status = backup.getWriterStatus(i);
            writers.put(status.getWriterId(), status);
            if (status.getWriterState() != VssWriterState.VSS_WS_STABLE) {
                writerErrorCount += logWriterIssue(issues, status, specificWriterErrorKey);
            }
        }
        if (writerErrorCount == 1) {
            throw new VssException(strRes.getString(singleWriterErrorKey));
        } else if (writerErrorCount > 1) {
            throw new VssException(MessageFormat.format(strRes.getString(multipleWriterErrorKey), writerErrorCount));
        }
        return writers;
    }

    /**
     * Returns 1 for each non-stable writer it reports and 0 otherwise, so callers can add the
     * results together.
     */
    private int logWriterIssue(IssueHandler issues, VssWriterStatus status, String errorKey) {
        if (status.getWriterState() == VssWriterState.VSS_WS_STABLE) {
            return 0;
        }
        // The issue is both logged and passed to the handler; the class-id hint is added
        // afterwards.
        Issue issue = errorSupport.newWriterStatusError(status, errorKey);
        LOGGER.error(issue.format(strRes));
        issues.handle(issue);

        logDfsIssueIfPresent(status);
        return 1;
    }

    private void logDfsIssueIfPresent(VssWriterStatus status) {
        // for a failing writer with this DFS class id, log an additional hint
        if (status.getClassId().equals(UUID.fromString("473d2324-2707-761b-3395-357a00ebeb88"))) {
            LOGGER.error(strRes.getString("writer.dfs.prerestore.error.faq"));
        }
    }

    @Override
    public void done(CancellationToken cancellationToken) {
        // A cancelled `done` skips post-restore and leaves `postRestoreCalled` false, so a later
        // `abort` still notifies VSS.
        if (cancellationToken.isCancelled()) {
            return;
        }

        LOGGER.debug("Completed restore, notifying vss.");
        postRestoreCalled = true;
        backup.postRestore(cancellationToken);
        Map<VssWriterId, VssWriterStatus> writers = checkWriterStatusForErrorMessages(
                issueHandler,
                "vss.error.unexpected.writer.state.while.shutting.down.restore",
                "vss.a.writer.failed.while.shutting.down.restore",
                "vss.0.writers.failed.while.shutting.down.restore");
        checkWriterComponentsForErrorMessages(
                issueHandler,
                "writer.0.component.1.failed.with.2.while.shutting.down.restore",
                "vss.a.component.failed.while.shutting.down.restore",
                "vss.0.components.failed.while.shutting.down.restore",
                getWriterNameLookup(writers),
                Win32VssWriterComponent::getPostRestoreFailureMsg
        );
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
        // Converts the string with `CancellationSource.fromValue` and then follows the overload
        // below.
        abort(CancellationSource.fromValue(source));
    }

    @Override
    public void abort(CancellationSource source) {
        if (postRestoreCalled) {
            return;
        }
        LOGGER.debug("Aborted restore, notifying vss.");
        // Uses `CancellationToken.DISABLED` rather than a caller's token, and writer or component
        // status is not checked on abort.
        backup.postRestore(CancellationToken.DISABLED);
    }

    private interface WriterNameLookup {
        String getWriterName(VssWriterId writerId);
    }

    /**
     * Names come from the writer-status map. A writer missing from the map gets a formatted
     * "unknown" message built from its class and instance ids, so component checks always receive
     * a non-null name, which `logComponentIssues` requires.
     */
    private WriterNameLookup getWriterNameLookup(Map<VssWriterId, VssWriterStatus> writers) {
        return writerId -> {
            if (writers.containsKey(writerId)) {
                LOGGER.debug("Writer {} name resolved from writer status", writerId);
                return writers.get(writerId).getWriterName();
            } else {
                LOGGER.debug("Writer {} name could not be resolved from writer status", writerId);
                return Issue.error("writer.name.unknown.0.1", new String[] {writerId.getClassId().toString(), writerId.getInstanceId().toString()}).format(strRes);
            }
        };
    }

    /**
     * Each writer's components object is closed before the next one is fetched. All failures are
     * logged before one exception is thrown, using the same single and multiple rule as the writer
     * check.
     */
    private void checkWriterComponentsForErrorMessages(
            IssueHandler issues,
            String specificComponentErrorKey,
            String singleComponentErrorKey,
            String multipleComponentErrorKey,
            WriterNameLookup writerNameLookup,
            Function<Win32VssWriterComponent, Optional<String>> componentCheck
    ) {
        LOGGER.debug("Checking writer components for error messages.");
        int componentErrorCount = 0;
        int writerComponentsCount = backup.getWriterComponentsCount();
        for (int writerIndex=0; writerIndex < writerComponentsCount; writerIndex++) {
            LOGGER.debug("Get writer components {}", writerIndex);
            try (Win32VssWriterComponents writer = backup.getWriterComponents(writerIndex)) {
                LOGGER.debug("Examine writer components {}", writerIndex);
                String writerName = writerNameLookup.getWriterName(writer.getWriterId());
                componentErrorCount += logComponentIssues(issues, writer, writerName, specificComponentErrorKey, componentCheck);
                LOGGER.debug("Done with writer components {}", writerIndex);
            }
            LOGGER.debug("Released writer components {}", writerIndex);
        }
        if (componentErrorCount == 1) {
            throw new VssException(strRes.getString(singleComponentErrorKey));
        } else if (componentErrorCount > 1) {
            throw new VssException(MessageFormat.format(strRes.getString(multipleComponentErrorKey), componentErrorCount));
        }
    }

    private int logComponentIssues(
            IssueHandler issues,
            Win32VssWriterComponents writer,
            String writerName,
            String errorKey,
            Function<Win32VssWriterComponent, Optional<String>> componentCheck
    ) {
        Preconditions.checkNotNull(issues, "issues");
        Preconditions.checkNotNull(writer, "writer");
        Preconditions.checkNotNull(writerName, "writerName");
        int errors = 0;
        int componentCount = writer.getComponentCount();
        for (int componentIndex=0; componentIndex < componentCount; componentIndex++) {
            // Each component is closed as soon as it has been checked, even if the check throws.
            try (Win32VssWriterComponent component = writer.getComponent(componentIndex)) {
                errors += logComponentIssue(issues, writerName, component, errorKey, componentCheck);
            }
        }
        return errors;
    }

    private int logComponentIssue(
            IssueHandler issues,
            String writerName,
            Win32VssWriterComponent component,
            String errorKey,
            Function<Win32VssWriterComponent, Optional<String>> componentCheck
    ) {
        // `componentCheck` selects either the pre-restore or the post-restore failure message; an
        // empty result means the component did not fail.
        Optional<String> failureMsg = componentCheck.apply(component);
        if (!failureMsg.isPresent()) {
            return 0;
        }
        // The arguments fill the key's placeholders in order: writer name, component name, failure
        // message; component failures are raised as fatal issues.
        Issue issue = Issue.fatal(errorKey, new String[] {writerName, component.getComponentName().get(), failureMsg.get()});
        LOGGER.error(issue.format(strRes));
        issues.handle(issue);
        return 1;
    }

}
