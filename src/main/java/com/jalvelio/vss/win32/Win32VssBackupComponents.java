/*
 * Wraps the native VSS backup-components calls so that a failing HRESULT becomes an exception
 * instead of a returned status code. Most methods check the result with W32Errors.FAILED and throw
 * what VssErrors.resolveVSS builds from a localized step name. The asynchronous steps (metadata
 * and status gathering, prepare, pre- and post-restore) are awaited inside the method with a
 * cancellation token, while backupComplete and doSnapshotSet hand their async object back to the
 * caller. Boolean fields record which steps have run: status reads require a prior
 * prepareForBackup or preRestore, metadata reads require gatherWriterMetadata, and close uses the
 * flags to decide what to free. At most one snapshot set is started per instance, and close
 * releases that set, then the gathered status, then the metadata, then the native handle.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.vss.VssBackupSet;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.snapshot.VssSnapshot;
import com.jalvelio.vss.VssBackupType;
import com.jalvelio.vss.VssFileRestoreStatus;
import com.jalvelio.vss.VssRestoreType;
import com.jalvelio.vss.VssWriterId;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.sun.jna.platform.win32.W32Errors;

import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper around {@link VssBackupComponents} that turns failed results into exceptions.
 */
class Win32VssBackupComponents implements AutoCloseable {

    /**
     * Only progress and tolerated-failure messages go here; real failures are thrown, not logged.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(Win32VssBackupComponents.class);

    /**
     * Localized message source: every exception text and most log lines are looked up by key, and
     * MessageFormat fills in a component or volume where the key has a placeholder.
     */
    private final StringResource strRes;
    /**
     * Not used directly here; it is passed on to the metadata, components and backup-set wrappers
     * this class creates.
     */
    private final Win32Services win32;

    /**
     * Every wrapper method dereferences this handle, and close sets it to null after release, so
     * any call other than close made after closing fails with NullPointerException.
     */
    private VssBackupComponents backup;

    /**
     * Only forwarded to the Win32VssBackupSet built in startSnapshotSet.
     */
    private final boolean snapshotsPersist;

    /**
     * Non-null from startSnapshotSet until close; while set, a second startSnapshotSet is refused,
     * and close closes it before anything else is freed.
     */
    private VssBackupSet snapshotSet;

    /**
     * Set by gatherWriterMetadata once its wait returns, even if cancelled; getWriterMetadata
     * requires it, getWriterMetadataCount returns 0 without it, and close frees metadata only
     * while it is true.
     */
    private boolean writerMetadataGathered;

    /**
     * True while gathered status still has to be freed: gatherWriterStatus sets it,
     * queryWriterStatuses sets and clears it around its own reads, and close frees status only
     * when it is true.
     */
    private boolean writerStatusGathered;

    /**
     * Set once prepareForBackup has finished waiting, cancelled or not; it is never cleared and
     * only gates gatherWriterStatus.
     */
    private boolean preparedForBackup;

    /**
     * Same role for preRestore: either this flag or preparedForBackup lets gatherWriterStatus run.
     */
    private boolean preparedForRestore;

    public Win32VssBackupComponents(
            final StringResource strRes, final Win32Services win32, final VssBackupComponents backup,
            final boolean snapshotsPersist) {

        // The handle is stored as given, and this wrapper releases it in close.
        this.strRes   = strRes;
        this.win32    = win32;
        this.backup   = backup;

        this.snapshotsPersist = snapshotsPersist;
    }

    public void initializeForBackup() {
        // Pattern used by most methods below: W32Errors.FAILED is true for a negative HRESULT, and
        // the exception built by VssErrors.resolveVSS from the localized step name is thrown
        // instead of returning the code.
        final int hr = this.backup.initializeForBackup();
        if (W32Errors.FAILED(hr)) { throw VssErrors.resolveVSS(strRes, strRes.getString("vssbackupcomponents.initializeforbackup"), hr); }
    }

    public void initializeForRestore(final String xml) {
        final int hr = this.backup.initializeForRestore(xml);
        if (W32Errors.FAILED(hr)) { throw VssErrors.resolveVSS(strRes, strRes.getString("vssbackupcomponents.initializeforrestore"), hr); }
    }

    public void setBackupState(final boolean selectComponents, final boolean backupBootableSystemState, final VssBackupType backupType, final boolean partialFileSupport) {
        final int hr = this.backup.setBackupState(selectComponents, backupBootableSystemState, backupType, partialFileSupport);
        if (W32Errors.FAILED(hr)) { throw VssErrors.resolveVSS(strRes, strRes.getString("vssbackupcomponents.setbackupstate"), hr); }
    }

    /**
     * If starting or awaiting the gathering throws, writerMetadataGathered stays false, so close
     * will not try to free metadata that was never gathered.
     */
    public void gatherWriterMetadata(final CancellationToken cancellationToken) {

        final AtomicReference<VssAsync> out = new AtomicReference<>();
        final int hr = this.backup.gatherWriterMetadata(out);
        if (W32Errors.FAILED(hr)) { throw VssErrors.resolveVSS(strRes, strRes.getString("vssbackupcomponents.gatherwritermetadata"), hr); }

        // try-with-resources closes the async handle whether waitAndCheck returns or throws; the
        // lambda gives waitAndCheck the localized failure text for an error.
        try (final VssAsync async = out.get()) {
            async.waitAndCheck(cancellationToken, error -> strRes.getString("vss.writer.metadata.gathering.failed"));
        }

        // Cancellation is only logged here and does not throw, so callers must check the token
        // themselves before going on.
        if (cancellationToken.isCancelled()) {
            LOGGER.info(strRes.getString("vss.writer.metadata.gathering.cancelled"));
        }
        else {
            LOGGER.info(strRes.getString("vss.writer.metadata.gathering.successful"));
        }

        this.writerMetadataGathered = true;
    }

    /**
     * Returns 0 instead of throwing when metadata has not been gathered, unlike getWriterMetadata,
     * so a loop bounded by this count runs zero times before gathering.
     */
    public int getWriterMetadataCount() {

        if (!this.writerMetadataGathered) { return 0; }

        final AtomicInteger out = new AtomicInteger();
        final int hr = this.backup.getWriterMetadataCount(out);
        if (W32Errors.FAILED(hr)) {
            throw VssErrors.resolveVSS(strRes, strRes.getString("vssbackupcomponents.getwritermetadatacount"), hr);
        }

        return out.get();
    }

    /**
     * No range check is done here; valid indexes run from 0 to getWriterMetadataCount() minus one.
     */
    public Win32VssWriterMetadata getWriterMetadata(final int writerIndex) {

        if (!this.writerMetadataGathered) {
            throw new IllegalStateException(strRes.getString("vss.writer.metadata.has.not.been.gathered"));
        }

        final AtomicReference<UUID> writerInstanceId = new AtomicReference<>();
        final AtomicLong out = new AtomicLong();

        final int hr = this.backup.getWriterMetadata(writerIndex, writerInstanceId, out);
        if (W32Errors.FAILED(hr)) {
            throw VssErrors.resolveVSS(strRes, strRes.getString("vssbackupcomponents.getwritermetadata"), hr);
        }

        // The long written into out is handed, together with win32, to VssExamineWriterMetadata,
        // which the returned Win32VssWriterMetadata wraps.
        final VssExamineWriterMetadata metadata = new VssExamineWriterMetadata(this.win32, out.get());
        return new Win32VssWriterMetadata(this.strRes, this.win32, metadata);
    }

    /**
     * Package-private; close calls it when writerMetadataGathered is true, after clearing that
     * flag.
     */
    void freeWriterMetadata() {
        final int hr = this.backup.freeWriterMetaData();
        if (W32Errors.FAILED(hr)) {
            throw VssErrors.resolveVSS(strRes, strRes.getString("vssbackupcomponents.freewritermetadata"), hr);
        }
    }

    /**
     * Requires prepareForBackup or preRestore on this instance; writerStatusGathered is set only
     * after the wait returns, so getWriterStatusCount and getWriterStatus work only once this has
     * completed.
     */
    public void gatherWriterStatus(final CancellationToken cancellationToken) {

        if (!this.preparedForBackup && !this.preparedForRestore) {
            throw new IllegalStateException(strRes.getString("vss.has.not.been.prepared"));
        }

        waitForWriterStatus(cancellationToken);

        if (cancellationToken.isCancelled()) {
            LOGGER.info(strRes.getString("vss.writer.status.gathering.cancelled"));
        }
        else {
            LOGGER.info(strRes.getString("vss.writer.status.gathering.successful"));
        }

        this.writerStatusGathered = true;
    }

    /**
     * Shared by gatherWriterStatus and queryWriterStatuses; it neither checks nor sets any flag,
     * so each caller decides whether status counts as gathered.
     */
    private void waitForWriterStatus(final CancellationToken cancellationToken) {
        final AtomicReference<VssAsync> out = new AtomicReference<>();
        final int hr = this.backup.gatherWriterStatus(out);

        if (W32Errors.FAILED(hr)) {
            throw VssErrors.resolveVSS(strRes, strRes.getString("vssbackupcomponents.gatherwriterstatus"), hr);
        }

        try (final VssAsync async = out.get()) {
            async.waitAndCheck(cancellationToken, error -> strRes.getString("vss.writer.status.gathering.failed"));
        }
    }

    /**
     * Throws IllegalStateException unless status was gathered, either by gatherWriterStatus or
     * inside queryWriterStatuses.
     */
    public int getWriterStatusCount() {

        if (!this.writerStatusGathered) {
            throw new IllegalStateException("vss.writer.status.has.not.been.gathered");
        }

        final AtomicInteger count = new AtomicInteger();
        final int hr = this.backup.getWriterStatusCount(count);
        if (W32Errors.FAILED(hr)) {
            throw VssErrors.resolveVSS(strRes, strRes.getString("vssbackupcomponents.getwriterstatuscount"), hr);
        }

        return count.get();
    }

    /**
     * The index should lie below getWriterStatusCount(); the object the native call placed in the
     * reference is returned as is.
     */
    public VssWriterStatus getWriterStatus(final int writerIndex) {

        if (!this.writerStatusGathered) {
            throw new IllegalStateException("vss.writer.status.has.not.been.gathered");
        }

        final AtomicReference<VssWriterStatus> writerStatus = new AtomicReference<>();
        final int hr = this.backup.getWriterStatus(writerIndex, writerStatus);
        if (W32Errors.FAILED(hr)) {
            throw VssErrors.resolveVSS(strRes, strRes.getString("vssbackupcomponents.getwriterstatus"), hr);
        }

        return writerStatus.get();
    }

    /**
     * Gathers the writer statuses, reads them all and frees them again, so that one components
     * object can poll writers over and over. It needs no prepared state: the writer freeze monitor
     * polls from its own components object while another one creates the snapshot set.
     */
    public List<VssWriterStatus> queryWriterStatuses(final CancellationToken cancellationToken) {
        // If gathering throws, the flag is not yet set and the finally below is never entered, so
        // no free is attempted.
        waitForWriterStatus(cancellationToken);
        // Turned on only so that the guarded getWriterStatusCount and getWriterStatus calls below
        // pass their check.
        this.writerStatusGathered = true;
        try {
            final List<VssWriterStatus> statuses = Lists.newArrayList();
            // The count is read once; for example, a count of 3 reads indexes 0, 1 and 2 into a
            // fresh list.
            for (int i = 0, count = getWriterStatusCount(); i < count; i++) {
                statuses.add(getWriterStatus(i));
            }
            return statuses;
        }
        finally {
            // Cleared before freeing so that, even if freeWriterStatus throws, close will not free
            // the same status again; this also clears a flag that an earlier gatherWriterStatus
            // had set.
            this.writerStatusGathered = false;
            freeWriterStatus();
        }
    }

    void freeWriterStatus() {
        final int hr = this.backup.freeWriterStatus();
        if (W32Errors.FAILED(hr)) {
            throw VssErrors.resolveVSS(strRes, strRes.getString("vssbackupcomponents.freewriterstatus"), hr);
        }
    }

    public void setContext(final VssSnapshotContext context) {
        final int hr = this.backup.setContext(context);
        if (W32Errors.FAILED(hr)) { throw VssErrors.resolveVSS(strRes, strRes.getString("vssbackupcomponents.setcontext"), hr); }
    }

    /**
     * Used only in error messages: logical path "A" with name "B" gives "A\B", and an absent
     * logical path gives just "B".
     */
    private String formatComponentPath(final VssComponentInfo componentInfo) {
        return (componentInfo.getLogicalPath().isPresent() ? (componentInfo.getLogicalPath().get() + "\\") : "") + componentInfo.getComponentName();
    }

    public void setBackupOptions(final UUID writerClassId, final VssComponentInfo componentInfo, final String backupOptions) {

        // Null arguments fail fast with a NullPointerException naming the argument, before any
        // native call.
        Preconditions.checkNotNull(writerClassId, "writerClassId");
        Preconditions.checkNotNull(componentInfo, "componentInfo");
        Preconditions.checkNotNull(backupOptions, "backupOptions");

        final int hr = this.backup.setBackupOptions(
                writerClassId,
                componentInfo.getType(),
                componentInfo.getLogicalPath().orElse(null),
                componentInfo.getComponentName(),
                backupOptions
        );

        // The component path from formatComponentPath fills the message placeholder.
        if (W32Errors.FAILED(hr)) { throw VssErrors.resolveVSS(strRes, MessageFormat.format(strRes.getString("vssbackupcomponents.setbackupoptions"), formatComponentPath(componentInfo)), hr); }
    }

    public void setRestoreOptions(final UUID writerClassId, final VssComponentInfo componentInfo, final String restoreOptions) {

        Preconditions.checkNotNull(writerClassId, "writerClassId");
        Preconditions.checkNotNull(componentInfo, "componentInfo");
        Preconditions.checkNotNull(restoreOptions, "restoreOptions");

        final int hr = this.backup.setRestoreOptions(
                writerClassId,
                componentInfo.getType(),
                componentInfo.getLogicalPath().orElse(null),
                componentInfo.getComponentName(),
                restoreOptions
        );

        if (W32Errors.FAILED(hr)) { throw VssErrors.resolveVSS(strRes, MessageFormat.format(strRes.getString("vssbackupcomponents.setrestoreoptions"), formatComponentPath(componentInfo)), hr); }
    }

    public void setFileRestoreStatus(final VssWriterComponentId componentId, final VssFileRestoreStatus status) {

        Preconditions.checkNotNull(componentId, "componentInfo");
        Preconditions.checkNotNull(status, "status");

        // Only the writer class id is sent; the instance id held by componentId is not used here,
        // unlike in setBackupSucceeded and addComponent.
        final int hr = this.backup.setFileRestoreStatus(
                componentId.getWriterId().getClassId(),
                componentId.getType(),
                componentId.getLogicalPath().orElse(null),
                componentId.getName(),
                status
        );

        // componentId itself is the MessageFormat argument, so its string form appears in the
        // message.
        if (W32Errors.FAILED(hr)) { throw VssErrors.resolveVSS(strRes, MessageFormat.format(strRes.getString("vssbackupcomponents.setfilerestorestatus"), componentId), hr); }
    }

    public void setRestoreState(final VssRestoreType type) {

        Preconditions.checkNotNull(type, "type");

        final int hr = this.backup.setRestoreState(type);
        if (W32Errors.FAILED(hr)) { throw VssErrors.resolveVSS(strRes, strRes.getString("vssbackupcomponents.setrestorestate"), hr); }
    }

    public void setSelectedForRestore(final VssWriterComponentId component, final boolean selectedForRestore) {

        Preconditions.checkNotNull(component, "component");

        // The component is identified by writer class id, type, logical path or null, and name, as
        // in setFileRestoreStatus.
        final int hr = this.backup.setSelectedForRestore(
                component.getWriterId().getClassId(),
                component.getType(),
                component.getLogicalPath().orElse(null),
                component.getName(),
                selectedForRestore
        );

        if (W32Errors.FAILED(hr)) { throw VssErrors.resolveVSS(strRes, MessageFormat.format(strRes.getString("vssbackupcomponents.setselectedforrestore"), component), hr); }
    }

    public void setBackupSucceeded(final VssWriterComponentId componentId, final boolean succeeded) {

        Preconditions.checkNotNull(componentId, "componentId");

        final VssWriterId writerId = componentId.getWriterId();

        // Unlike the restore calls, both the class id and the instance id of the writer are sent.
        final int hr = this.backup.setBackupSucceeded(
                writerId.getClassId(),
                writerId.getInstanceId(),
                componentId.getType(),
                componentId.getLogicalPath().orElse(null),
                componentId.getName(),
                succeeded
        );

        if (W32Errors.FAILED(hr)) {
            throw VssErrors.resolveVSS(strRes, MessageFormat.format(strRes.getString("vssbackupcomponents.setbackupsucceeded"), componentId), hr);
        }
    }

    /**
     * Returns the async operation without waiting on it; the caller has to wait for it and close
     * it.
     */
    public VssAsync backupComplete() {
        final AtomicReference<VssAsync> out = new AtomicReference<>();
        final int hr = this.backup.backupComplete(out);
        if (W32Errors.FAILED(hr)) { throw VssErrors.resolveVSS(strRes, strRes.getString("vssbackupcomponents.backupcomplete"), hr); }
        return out.get();
    }

    public void addComponent(final VssWriterComponentId component) {

        Preconditions.checkNotNull(component, "component");

        final VssWriterId writerId = component.getWriterId();

        // Identified the same way as in setBackupSucceeded: class id and instance id, then type,
        // logical path or null, and name.
        final int hr = this.backup.addComponent(
                writerId.getClassId(),
                writerId.getInstanceId(),
                component.getType(),
                component.getLogicalPath().orElse(null),
                component.getName()
        );

        if (W32Errors.FAILED(hr)) { throw VssErrors.resolveVSS(strRes, MessageFormat.format(strRes.getString("vssbackupcomponents.addcomponent"), component), hr); }
    }

    public void enableWriters(final UUID[] writersToEnable) {
        final int hr = this.backup.enableWriterClasses(writersToEnable);
        if (W32Errors.FAILED(hr)) { throw VssErrors.resolveVSS(strRes, strRes.getString("vssbackupcomponents.enablewriterclasses"), hr); }
    }

    public int getWriterComponentsCount() {
        final AtomicInteger countOut = new AtomicInteger();
        final int hr = this.backup.getWriterComponentsCount(countOut);
        if (W32Errors.FAILED(hr)) { throw VssErrors.resolveVSS(strRes, strRes.getString("vssbackupcomponents.getwritercomponentscount"), hr); }
        return countOut.get();
    }

    public Win32VssWriterComponents getWriterComponents(final int index) {

        final AtomicLong componentsOut = new AtomicLong();

        // Valid indexes run from 0 to getWriterComponentsCount() minus one; the long written back
        // is wrapped in VssWriterComponentsExt and then in Win32VssWriterComponents.
        int hr = this.backup.getWriterComponents(index, componentsOut);
        if (W32Errors.FAILED(hr)) { throw VssErrors.resolveVSS(strRes, strRes.getString("vssbackupcomponents.getwritercomponents"), hr); }

        final VssWriterComponentsExt componentsExt = new VssWriterComponentsExt(componentsOut.get());
        return new Win32VssWriterComponents(strRes, win32, componentsExt);
    }

    VssBackupSet startSnapshotSet(
            final boolean writersEnabled,
            final List<VssWriterComponentId> components,
            final VssVolumeProvider vssVolumeProvider,
            final IssueHandler issueHandler,
            final BiConsumer<UUID, Map<String, VssSnapshot>> snapshotsInfoConsumer) {

        // Checked before any native call, so a second call on the same instance throws
        // IllegalStateException without starting another set; only close clears the field.
        Preconditions.checkState(this.snapshotSet == null, "only one snapshot set currently supported");

        // Receives the id the native call assigns to the new set, which is then passed to
        // Win32VssBackupSet.
        final AtomicReference<UUID> snapshotSetId = new AtomicReference<>(null);
        final int hr = backup.startSnapshotSet(snapshotSetId);

        if (W32Errors.FAILED(hr)) {
            throw VssErrors.resolveVSS(strRes, strRes.getString("vssbackupcomponents.startsnapshotset"), hr);
        }

        // The base set receives this wrapper, the set id, snapshotsPersist, the volume provider
        // and the consumer for snapshot information.
        final Win32VssBackupSet snapshotSet = new Win32VssBackupSet(
                strRes,
                win32,
                this,
                snapshotSetId.get(),
                snapshotsPersist,
                vssVolumeProvider,
                snapshotsInfoConsumer);

        // With writers enabled the base set is wrapped together with the issue handler and the
        // component list; otherwise components and issueHandler go unused.
        this.snapshotSet = writersEnabled
                ? new Win32VssBackupSetWithWriters(strRes, issueHandler, this, snapshotSet, components, vssVolumeProvider)
                : snapshotSet;

        return this.snapshotSet;
    }

    /**
     * Same await-and-log pattern as gatherWriterMetadata; preparedForBackup becomes true even
     * after a cancelled wait, which is enough for gatherWriterStatus to run.
     */
    public void prepareForBackup(final CancellationToken cancellationToken) {
        final AtomicReference<VssAsync> out = new AtomicReference<>();
        final int hr = this.backup.prepareForBackup(out);
        if (W32Errors.FAILED(hr)) { throw VssErrors.resolveVSS(strRes, strRes.getString("vssbackupcomponents.prepareforbackup"), hr); }

        try (final VssAsync async = out.get()) {
            async.waitAndCheck(cancellationToken, error -> strRes.getString("vss.prepare.for.backup.failed"));
        }

        if (cancellationToken.isCancelled()) {
            LOGGER.info(strRes.getString("vss.prepare.for.backup.cancelled"));
        }
        else {
            LOGGER.info(strRes.getString("vss.prepare.for.backup.successful"));
        }

        this.preparedForBackup = true;
    }

    /**
     * Same pattern for restore; it sets preparedForRestore, which also unlocks gatherWriterStatus.
     */
    public void preRestore(final CancellationToken cancellationToken) {
        final AtomicReference<VssAsync> out = new AtomicReference<>();
        final int hr = this.backup.preRestore(out);
        if (W32Errors.FAILED(hr)) { throw VssErrors.resolveVSS(strRes, strRes.getString("vssbackupcomponents.prerestore"), hr); }

        try (final VssAsync async = out.get()) {
            async.waitAndCheck(cancellationToken, error -> strRes.getString("vss.prerestore.failed"));
        }

        if (cancellationToken.isCancelled()) {
            LOGGER.info(strRes.getString("vss.prerestore.cancelled"));
        }
        else {
            LOGGER.info(strRes.getString("vss.prerestore.successful"));
        }

        this.preparedForRestore = true;
    }

    /**
     * Same await-and-log pattern, but it sets no flag, so nothing later depends on it having run.
     */
    public void postRestore(final CancellationToken cancellationToken) {
        final AtomicReference<VssAsync> out = new AtomicReference<>();
        final int hr = this.backup.postRestore(out);
        if (W32Errors.FAILED(hr)) { throw VssErrors.resolveVSS(strRes, strRes.getString("vssbackupcomponents.postrestore"), hr); }

        try (final VssAsync async = out.get()) {
            async.waitAndCheck(cancellationToken, error -> strRes.getString("vss.postrestore.failed"));
        }

        if (cancellationToken.isCancelled()) {
            LOGGER.info(strRes.getString("vss.postrestore.cancelled"));
        }
        else {
            LOGGER.info(strRes.getString("vss.postrestore.successful"));
        }
    }

    public boolean isVolumeSupported(final String volumeName) {
        final AtomicBoolean supported = new AtomicBoolean();
        final int hr = this.backup.isVolumeSupported(volumeName, supported);
        if (W32Errors.FAILED(hr)) {
            // Built before the code is inspected, so both the logged and the thrown report name
            // the volume.
            final String msg = MessageFormat.format(strRes.getString("vssbackupcomponents.isvolumesupported"), volumeName);
            // these two VSS error codes only mean the volume cannot be snapshotted
            if ((hr == -2147212536) || (hr == -2147212500)) {
                // Logged at debug with the reason text and the code, then reported as an
                // unsupported volume instead of an error.
                final String message = VssErrors.format(strRes, msg, VssErrors.reason(strRes, hr), hr);
                LOGGER.debug(message);
                return false;
            }
            else {
                throw VssErrors.resolveVSS(strRes, msg, hr);
            }
        }
        return supported.get();
    }

    public void addRestoreSubComponent(final UUID writerClassId, final VssWriterComponentId componentId, final VssWriterComponentId subComponentId) {
        // Only componentId's type is sent to the native call, so both ids must share it.
        Preconditions.checkArgument(componentId.getType() == subComponentId.getType(), "component types mismatch (vss documentation unclear on which component type to use)");
        // subComponentId must carry a logical path, because Optional.get on an empty one throws
        // NoSuchElementException; the parent's path may be absent and is then sent as null.
        final int hr = this.backup.addRestoreSubComponent(writerClassId, componentId.getType(), componentId.getLogicalPath().orElse(null), componentId.getName(), subComponentId.getLogicalPath().get(), subComponentId.getName(), false);
        if (W32Errors.FAILED(hr)) { throw VssErrors.resolveVSS(strRes, MessageFormat.format(strRes.getString("vssbackupcomponents.addrestoresubcomponent"), subComponentId), hr); }
    }

    public Win32VssSnapshot addToSnapshotSet(final String volumeName, final UUID providerId) {
        final AtomicReference<UUID> snapshotId = new AtomicReference<>(null);
        // Each added volume gets its own snapshot id; the returned Win32VssSnapshot receives the
        // raw backup handle, not this wrapper.
        final int hr = backup.addToSnapshotSet(volumeName, providerId, snapshotId);
        if (W32Errors.FAILED(hr)) { throw VssErrors.resolveVSS(strRes, MessageFormat.format(strRes.getString("vssbackupcomponents.addtosnapshotset"), volumeName), hr); }
        return new Win32VssSnapshot(strRes, backup, volumeName, snapshotId.get());
    }

    public VssAsync doSnapshotSet() {
        final AtomicReference<VssAsync> out = new AtomicReference<>();
        final int hr = this.backup.doSnapshotSet(out);
        if (W32Errors.FAILED(hr)) { throw VssErrors.resolveVSS(strRes, strRes.getString("vssbackupcomponents.dosnapshotset"), hr); }
        // Like backupComplete, the async operation is returned unwaited and the caller must wait
        // for it and close it.
        return out.get();
    }

    public void abortBackup() {
        final int hr = this.backup.abortBackup();
        if (W32Errors.FAILED(hr)) { throw VssErrors.resolveVSS(strRes, strRes.getString("vssbackupcomponents.abortbackup"), hr); }
    }

    public void deleteSnapshots(final UUID snapshotSetId) {
        final AtomicInteger deletedSnapshotCount = new AtomicInteger();
        final AtomicReference<UUID> nonDeletedSnapshotID = new AtomicReference<>();

        // The whole set named by snapshotSetId is deleted in one call; the deleted count and the
        // non-deleted snapshot id written back are not read.
        final int hr = backup.deleteSnapshots(snapshotSetId, VssObjectType.VSS_OBJECT_SNAPSHOT_SET, false, deletedSnapshotCount, nonDeletedSnapshotID);
        if (W32Errors.FAILED(hr)) {
            // the snapshot set no longer exists: only logged
            if (hr == -2147212536) {
                final String message = VssErrors.format(strRes, strRes.getString("vssbackupcomponents.deletesnapshots"), VssErrors.reason(strRes, hr), hr);
                LOGGER.debug(message);
            }
            else {
                throw VssErrors.resolveVSS(strRes, strRes.getString("vssbackupcomponents.deletesnapshots"), hr);
            }
        }
    }

    public Optional<String> saveAsXML() {
        final AtomicReference<String> xmlOut = new AtomicReference<>();
        final int hr = this.backup.saveAsXML(xmlOut);
        if (W32Errors.FAILED(hr)) {
            throw VssErrors.resolveVSS(strRes, strRes.getString("vssbackupcomponents.saveasxml"), hr);
        }
        // Optional.of never yields an empty Optional: a null string from the native call would
        // raise NullPointerException here.
        return Optional.of(xmlOut.get());
    }

    public VssEnumObject getProviders() {
        final AtomicReference<VssEnumObject> enumOut = new AtomicReference<>();
        final int hr = this.backup.query(VssObjectType.VSS_OBJECT_PROVIDER, enumOut);
        if (W32Errors.FAILED(hr)) { throw VssErrors.resolveVSS(strRes, strRes.getString("vssbackupcomponents.queryproviders"), hr); }
        // The enumeration object from the native query is returned as is for the caller to walk.
        return enumOut.get();
    }

    public VssSnapshotProperties getSnapshotProperties(final UUID uuid) {
        final AtomicReference<VssSnapshotProperties> properties = new AtomicReference<>();
        final int hr = this.backup.getSnapshotProperties(uuid, properties);
        // an unknown snapshot id gives null, which snapshotExists reads as "no such snapshot"
        if (W32Errors.FAILED(hr) && hr != -2147212536) { throw VssErrors.resolveVSS(strRes, MessageFormat.format(strRes.getString("vssbackupcomponents.getsnapshotproperties"), uuid), hr); }
        // On success, or on the single tolerated code, whatever the native call placed in the
        // reference is returned; any other failure has already thrown.
        return properties.get();
    }

    @Override
    public void close() {

        // Each step runs in the finally of the one before, so a failure closing the set still
        // frees status, then metadata, then the native handle; if several steps throw, the
        // exception from the last one to throw propagates.
        try {
            if (this.snapshotSet != null) {
                try {
                    LOGGER.debug("Releasing VSS snapshot set.");
                    this.snapshotSet.close();
                }
                finally {
                    // Cleared in a finally so that a later close never closes the same set twice.
                    this.snapshotSet = null;
                }
            }
        }
        finally {
            try {
                if (writerStatusGathered) {
                    LOGGER.debug("Freeing VSS writer status.");
                    // The flag is cleared before the free, so a free that throws is not repeated
                    // by a later close.
                    writerStatusGathered = false;
                    freeWriterStatus();
                }
            }
            finally {
                try {
                    if (writerMetadataGathered) {
                        LOGGER.debug("Freeing VSS writer metadata.");
                        writerMetadataGathered = false;
                        freeWriterMetadata();
                    }
                }
                finally {
                    try {
                        LOGGER.debug("Releasing VSS backup components.");
                        if (this.backup != null) {
                            // release returns the remaining reference count, which is only logged.
                            final int count = this.backup.release();
                            LOGGER.debug("COM handle released, remaining references {} should be zero.", count);
                        }
                    }
                    finally {
                        // Nulled even if release throws, so a second close finds nothing left to
                        // release and does nothing.
                        this.backup = null;
                    }
                }
            }
        }
    }
}
