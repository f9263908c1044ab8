/*
 * Wraps a VolumeShadowCopyService so that the slow snapshot steps publish a localized INFO message
 * to a shared StatusText, then clear it once the delegate returns. The service wraps each client
 * made by createClient. Each such client in turn wraps the backup and restore sets it creates, so
 * one StatusText and one StringResource are passed down three levels. Only initialization,
 * snapshot creation, release and abort set a message; the other calls go straight to the delegate.
 * No step uses finally, so an exception from the delegate leaves the last message showing until a
 * later call replaces or clears it.
 */
package com.jalvelio.vss.scan;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StatusLevel;
import com.jalvelio.common.StatusText;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.scan.Volume;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.VssBackupSet;
import com.jalvelio.vss.VssBackupSpec;
import com.jalvelio.vss.VssClient;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssFileRestoreStatus;
import com.jalvelio.vss.VssRestoreSet;
import com.jalvelio.vss.VssProvider;
import com.jalvelio.vss.VssProviderModel;
import com.jalvelio.vss.VssSnapshot;
import com.jalvelio.vss.VssSubcomponentMessageResolver;
import com.jalvelio.vss.VssWriterComponentId;
import com.jalvelio.vss.VssWriterComponents;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.selection.VssComponentRestoreSet;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

/**
 * A VSS service decorator that publishes status messages to a shared status text reference
 */
public class VolumeShadowCopyServiceStatusDecorator implements VolumeShadowCopyService {

    /**
     * The wrapped service. Every call goes to it, and only createClient wraps what comes back.
     */
    private final VolumeShadowCopyService service;
    private final StatusText statusText;
    /**
     * Looks up the status message keys. This instance is handed to every nested decorator, so all
     * levels show text from the same resource.
     */
    private final StringResource strRes;

    /**
     * The same reference is shared with every decorator created from this one. It holds the
     * current status text, and null means no status.
     */
    public VolumeShadowCopyServiceStatusDecorator(StringResource strRes, VolumeShadowCopyService service, StatusText statusText) {
        // Nothing here checks for null, so a null service or statusText only fails when first
        // used, as a NullPointerException.
        this.strRes = strRes;
        this.service = service;
        this.statusText = statusText;
    }

    @Override
    public String getName() {
        // Name and support checks pass straight through, so callers cannot tell the decorator from
        // the service it wraps.
        return service.getName();
    }

    @Override
    public boolean isSupported() {
        return service.isSupported();
    }

    @Override
    public VssClient createClient(StringResource strRes) {
        // The client is wrapped so that the backup and restore sets it creates also publish
        // status.
        VssClient client = service.createClient(strRes);
        // The strRes argument goes only to the delegate's createClient. The wrapper's status
        // messages use this decorator's own strRes field, so the two may differ.
        return new VssClientStatusDecorator(this.strRes, client, statusText);
    }

    /**
     * Not decorated: these clients serve queries outside a job, which show no status.
     */
    @Override
    public VssClient createIssueIgnoringClient() {
        return service.createIssueIgnoringClient();
    }

    /**
     * Adds status around the client's two initialize calls. It also wraps the sets the client
     * creates, so status reaches the set level too.
     */
    private static class VssClientStatusDecorator implements VssClient {
        private final StringResource strRes;
        private final VssClient client;
        private final StatusText statusText;

        VssClientStatusDecorator(StringResource strRes, VssClient client, StatusText statusText) {
            this.strRes = strRes;
            this.client = client;
            this.statusText = statusText;
        }

        @Override
        public void initializeForBackup(CancellationToken cancellationToken, VssBackupSpec spec) {
            // The text is cleared only when the call returns normally. An exception leaves the
            // message set.
            statusText.set(StatusLevel.INFO, strRes.getString("ui.process.status.initializing.snapshot"));
            client.initializeForBackup(cancellationToken, spec);
            // Passing null clears the status. Until this line runs, the initializing message stays
            // shown, for the whole of the delegate call.
            statusText.set(StatusLevel.INFO, null);
        }

        @Override
        public void initializeForRestore(CancellationToken cancellationToken, String backupComponentDocument, UUID[] writersToEnable) {
            // Restore initialization shows the same initializing message as backup initialization,
            // and only the calling method differs.
            statusText.set(StatusLevel.INFO, strRes.getString("ui.process.status.initializing.snapshot"));
            client.initializeForRestore(cancellationToken, backupComponentDocument, writersToEnable);
            statusText.set(StatusLevel.INFO, null);
        }

        /**
         * Model and component queries are passed straight through and do not touch the status
         * text.
         */
        @Override
        public VssTreeModel getWriterModel() {
            return client.getWriterModel();
        }

        @Override
        public VssBackupSet startBackupSet(List<VssWriterComponentId> components, VssComponentMessageResolver componentAdded) {
            // The wrapped set is returned so that its start, done and abort calls publish status.
            return new VssBackupSetStatusDecorator(strRes, client.startBackupSet(components, componentAdded), statusText);
        }

        @Override
        public VssRestoreSet createRestoreSet(VssComponentRestoreSet components, VssComponentMessageResolver componentAdded, VssSubcomponentMessageResolver subcomponentAdded) {
            // The restore set is wrapped for the same reason as the backup set, but its start adds
            // no status text. Only its done and abort show text.
            return new VssRestoreSetStatusDecorator(strRes, client.createRestoreSet(components, componentAdded, subcomponentAdded), statusText);
        }

        @Override
        public List<VssWriterComponents> getWriterComponentsList() {
            return client.getWriterComponentsList();
        }

        @Override
        public VssTreeModel loadWriterModel(Iterable<String> documents) {
            return client.loadWriterModel(documents);
        }

        @Override
        public VssProviderModel getProviderModel() {
            return client.getProviderModel();
        }

        @Override
        public void close() {
            // Closing the client neither sets nor clears the status, so text left by a failed call
            // stays after close.
            client.close();
        }
    }

    /**
     * Adds status messages only around start, done and abort. Volume, component and XML calls pass
     * straight through.
     */
    private static class VssBackupSetStatusDecorator implements VssBackupSet {
        private final StringResource strRes;
        private final VssBackupSet backupSet;
        private final StatusText statusText;

        VssBackupSetStatusDecorator(StringResource strRes, VssBackupSet backupSet, StatusText statusText) {
            this.strRes = strRes;
            this.backupSet = backupSet;
            this.statusText = statusText;
        }

        @Override
        public void start(CancellationToken cancellationToken, IssueHandler issueHandler) {
            // Creating the snapshot happens in start, so the text is shown for the length of the
            // delegate call.
            statusText.set(StatusLevel.INFO, strRes.getString("ui.process.status.creating.snapshot"));
            backupSet.start(cancellationToken, issueHandler);
            // Cleared only after the snapshot creation in start has returned. A later done or
            // abort then sets its own message.
            statusText.set(StatusLevel.INFO, null);
        }

        @Override
        public UUID getId() {
            return backupSet.getId();
        }

        @Override
        public boolean isEnabled() {
            return backupSet.isEnabled();
        }

        @Override
        public boolean isPersistent() {
            return backupSet.isPersistent();
        }

        @Override
        public Iterable<VssWriterComponentId> getExplicitlyIncludedComponents() {
            return backupSet.getExplicitlyIncludedComponents();
        }

        @Override
        public void done(CancellationToken cancellationToken, IssueHandler issueHandler) {
            // Shows the releasing message while the delegate's done runs. If done throws, that
            // message stays in place.
            statusText.set(StatusLevel.INFO, strRes.getString("ui.process.status.releasing.snapshot"));
            backupSet.done(cancellationToken, issueHandler);
            statusText.set(StatusLevel.INFO, null);
        }

        @Override
        public String getVolumeNameForPath(String path) throws IOException {
            return backupSet.getVolumeNameForPath(path);
        }

        @Override
        public void abort(String source) throws InterruptedException {
            // Abort may block; the cancelling text stays up until it returns or throws, including
            // on InterruptedException.
            statusText.set(StatusLevel.INFO, strRes.getString("ui.process.status.cancelling.snapshot"));
            backupSet.abort(source);
            statusText.set(StatusLevel.INFO, null);
        }

        @Override
        public boolean isVolumeSupported(String volumeName) {
            return backupSet.isVolumeSupported(volumeName);
        }

        @Override
        public VssSnapshot addVolume(String volumeName) {
            // Adding a volume only forwards, with no status. The slow snapshot work is reported
            // later, when start runs.
            return backupSet.addVolume(volumeName);
        }

        /**
         * This overload returns the fully qualified com.jalvelio.vss.snapshot.VssSnapshot, not the
         * imported VssSnapshot type. Both overloads return the delegate's result unchanged.
         */
        @Override
        public com.jalvelio.vss.snapshot.VssSnapshot addVolume(String volumeName, VssProvider provider) {
            return backupSet.addVolume(volumeName, provider);
        }

        @Override
        public Optional<com.jalvelio.vss.snapshot.VssSnapshot> getForVolume(String volumeName) {
            // The Optional comes straight from the delegate, so an empty result means the wrapped
            // set has nothing for that volume name.
            return backupSet.getForVolume(volumeName);
        }

        @Override
        public boolean isVolumeDeduplicationSupported(TreePath mountPoint) {
            return backupSet.isVolumeDeduplicationSupported(mountPoint);
        }

        @Override
        public Optional<Function<TreePath, TreePath>> createMountPointRedirectionFunction(Volume volume, TreePath mountPoint,
                FileRedirectTracker fileRedirectTracker) {
            // The redirection function, or an empty Optional, comes from the delegate unchanged.
            // This wrapper adds no status around building it.
            return backupSet.createMountPointRedirectionFunction(volume, mountPoint, fileRedirectTracker);
        }

        @Override
        public void setBackupSucceeded(VssWriterComponentId componentId, boolean succeeded) {
            backupSet.setBackupSucceeded(componentId, succeeded);
        }

        @Override
        public Optional<String> saveAsXML() {
            // Saving the backup document is forwarded without status. Any Optional the delegate
            // returns, empty or not, reaches the caller as it is.
            return backupSet.saveAsXML();
        }

        @Override
        public void close() {
            // Close does not touch the status text. A message left by a start or done that threw
            // is not cleared here.
            backupSet.close();
        }
    }

    /**
     * Wraps a restore set with status only around done and abort. This is fewer steps than the
     * backup set, whose start is also reported.
     */
    private static class VssRestoreSetStatusDecorator implements VssRestoreSet {
        private final StringResource strRes;
        private final VssRestoreSet restoreSet;
        private final StatusText statusText;

        VssRestoreSetStatusDecorator(StringResource strRes, VssRestoreSet restoreSet, StatusText statusText) {
            this.strRes = strRes;
            this.restoreSet = restoreSet;
            this.statusText = statusText;
        }

        @Override
        public Iterable<VssWriterComponentId> getExplicitlyIncludedComponents() {
            return restoreSet.getExplicitlyIncludedComponents();
        }

        /**
         * Unlike the backup set, restore start publishes no status text.
         */
        @Override
        public void start(CancellationToken cancellationToken, IssueHandler issueHandler) {
            restoreSet.start(cancellationToken, issueHandler);
        }

        @Override
        public void setFileRestoreStatus(VssWriterComponentId componentId, VssFileRestoreStatus status) {
            // Per-component file restore status is forwarded and is separate from the shared
            // status text.
            restoreSet.setFileRestoreStatus(componentId, status);
        }

        @Override
        public void done(CancellationToken cancellationToken, IssueHandler issueHandler) {
            // Restore uses the same releasing message as the backup set's done.
            statusText.set(StatusLevel.INFO, strRes.getString("ui.process.status.releasing.snapshot"));
            restoreSet.done(cancellationToken, issueHandler);
            statusText.set(StatusLevel.INFO, null);
        }

        @Override
        public void abort(String source) throws InterruptedException {
            // Uses the same cancelling key as the backup set's abort. If abort throws, including
            // InterruptedException, the message is not cleared.
            statusText.set(StatusLevel.INFO, strRes.getString("ui.process.status.cancelling.snapshot"));
            restoreSet.abort(source);
            statusText.set(StatusLevel.INFO, null);
        }
    }
}
