/*
 * Bundles what one mount needs for a stubbing or rehydration pass: its tree path, whether it is
 * online or offline, the input and output mounts, and the two candidate selectors. Every part
 * arrives through the constructor and callers read them through getters, while the chosen State
 * decides which start and end messages are formatted for the mount. The two backup mounts are
 * exposed only as their finders, so closing them stays with close, which passes them and the
 * archive output mount to Closeables together.
 */
package com.jalvelio.service.stubs;

import com.jalvelio.common.Closeables;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

class StubMount implements Closeable {

    /**
     * Each constant carries a pair of lambdas that format a string resource key with the mount
     * path, rendered with the platform's File.separator, so callers get the online or offline
     * wording without switching on the state.
     */
    enum State {
        ONLINE(
                (strRes, path) -> strRes.format("stublet.started.processing.online.mount.0", path.getDisplayPath(File.separator)),
                (strRes, path) -> strRes.format("stublet.completed.processing.online.mount.0", path.getDisplayPath(File.separator))),
        OFFLINE(
                (strRes, path) -> strRes.format("stublet.started.processing.offline.mount.0", path.getDisplayPath(File.separator)),
                (strRes, path) -> strRes.format("stublet.completed.processing.offline.mount.0", path.getDisplayPath(File.separator)));

        private final Message mountStartMessage;
        private final Message mountEndMessage;

        State(final Message startMessage, final Message completeMessage) {
            mountStartMessage = startMessage;
            mountEndMessage = completeMessage;
        }

        Message getMountStartMessage() {
            return mountStartMessage;
        }

        Message getMountEndMessage() {
            return mountEndMessage;
        }
    }

    /**
     * Declared functional so the State constants can supply their messages as lambdas that take
     * the string resources and the path.
     */
    @FunctionalInterface
    interface Message
    {
        String format(StringResource strRes, TreePath path);
    }

    private final TreePath path;
    private final State state;
    private final StorageInput.Mount storageInputMount;
    private final ArchiveInput.Mount archiveInputMount;
    private final BackupInputMountForStubbing backupInputMountForStubbing;
    private final BackupInputMountForRehydration backupInputMountForRehydration;
    private final ArchiveOutput.Mount archiveOutputMount;
    private final StubCandidateSelector stubCandidateSelector;
    private final RehydrateCandidateSelector rehydrateCandidateSelector;

    StubMount(
            final TreePath path,
            final State state,
            final StorageInput.Mount storageInputMount,
            final ArchiveInput.Mount archiveInputMount,
            final BackupInputMountForStubbing backupInputMountForStubbing,
            final BackupInputMountForRehydration backupInputMountForRehydration,
            final ArchiveOutput.Mount archiveOutputMount,
            final StubCandidateSelector stubCandidateSelector,
            final RehydrateCandidateSelector rehydrateCandidateSelector) {
        this.path = path;
        this.state = state;
        this.storageInputMount = storageInputMount;
        this.archiveInputMount = archiveInputMount;
        this.backupInputMountForStubbing = backupInputMountForStubbing;
        this.backupInputMountForRehydration = backupInputMountForRehydration;
        this.archiveOutputMount = archiveOutputMount;
        this.stubCandidateSelector = stubCandidateSelector;
        this.rehydrateCandidateSelector = rehydrateCandidateSelector;
    }

    TreePath getPath() {
        return path;
    }

    State getState() {
        return state;
    }

    StorageInput.Mount getStorageInputMount() {
        return storageInputMount;
    }

    ArchiveInput.Mount getArchiveInputMount() {
        return archiveInputMount;
    }

    /**
     * Hands out the finder rather than the mount itself, so callers can search backups while the
     * mount's lifetime stays with this object.
     */
    BackupInput.Mount.FinderForStubbing getBackupInputMountThumbprintFinderForStubbing() {
        return backupInputMountForStubbing.getFinderForStubbing();
    }

    BackupInput.Mount.FinderForRehydration getBackupInputMountItemFinderForRehydration() {
        return backupInputMountForRehydration.getFinderForRehydration();
    }

    StubCandidateSelector getStubCandidateSelector() {
        return stubCandidateSelector;
    }

    RehydrateCandidateSelector getRehydrateCandidateSelector() {
        return rehydrateCandidateSelector;
    }

    ArchiveOutput.Mount getArchiveOutputMount() {
        return archiveOutputMount;
    }

    @Override
    public void close() throws IOException {
        // The two backup mounts declare a close that throws no checked exception, so method
        // references adapt them to Closeable for this list; the archive output mount is passed as
        // it is.
        Closeables.close(Arrays.<Closeable>asList(
                backupInputMountForStubbing::close,
                backupInputMountForRehydration::close,
                archiveOutputMount));
    }

    /**
     * Narrows close so it throws no checked exception, which lets StubMount.close wrap it as a
     * Closeable through a method reference.
     */
    interface BackupInputMountForStubbing extends AutoCloseable {

        BackupInput.Mount.FinderForStubbing getFinderForStubbing();

        @Override
        void close();
    }

    interface BackupInputMountForRehydration extends AutoCloseable {

        BackupInput.Mount.FinderForRehydration getFinderForRehydration();

        @Override
        void close();

        /**
         * Returns a view of this mount whose finder is the current finder joined with the given
         * one through and, computed anew on each call; closing the view closes this mount as well.
         */
        default BackupInputMountForRehydration filter(final BackupInput.Mount.FinderForRehydration finder) {
            // Captured because inside the anonymous class below, this would refer to the new
            // wrapper, and its methods would then call themselves.
            BackupInputMountForRehydration self = this;
            return new BackupInputMountForRehydration() {

                @Override
                public BackupInput.Mount.FinderForRehydration getFinderForRehydration() {
                    return self.getFinderForRehydration().and(finder);
                }

                @Override
                public void close() {
                    self.close();
                }
            };
        }
    }
}
