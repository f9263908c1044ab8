/*
 * Stands in for a backup snapshot set when shadow copies are off. It reports itself as disabled,
 * supports no volume, holds no components, and its lifecycle calls do nothing. Only adding a
 * volume fails, with UnsupportedOperationException, so callers must check isVolumeSupported first;
 * here that check always returns false.
 */
package com.jalvelio.vss;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.scan.Volume;

import java.util.Collections;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

public class DisabledVssBackupSet implements VssBackupSet {
    /**
     * Random per instance, so each disabled set gets its own id.
     */
    private final UUID snapshotSetId;

    public DisabledVssBackupSet() {
        this.snapshotSetId = UUID.randomUUID();
    }

    @Override
    public UUID getId() {
        return snapshotSetId;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public Iterable<VssWriterComponentId> getExplicitlyIncludedComponents() {
        return Collections.emptyList();
    }

    /**
     * No snapshot volume exists, so the path comes back unchanged; for example C:\data maps to
     * C:\data.
     */
    @Override
    public String getVolumeNameForPath(String path) {
        return path;
    }

    @Override
    public boolean isVolumeSupported(String volumeName) {
        return false;
    }

    /**
     * Overrides the interface default, which would delegate to the two-argument form; both forms
     * fail the same way.
     */
    @Override
    public VssSnapshot addVolume(String volumeName) {
        throw new UnsupportedOperationException("vss disabled");
    }

    @Override
    public com.jalvelio.vss.snapshot.VssSnapshot addVolume(String volumeName, VssProvider provider) {
        throw new UnsupportedOperationException("vss disabled");
    }

    /**
     * Empty for every volume, since addVolume never succeeds.
     */
    @Override
    public Optional<com.jalvelio.vss.snapshot.VssSnapshot> getForVolume(String volumeName) {
        return Optional.empty();
    }

    @Override
    public boolean isVolumeDeduplicationSupported(TreePath mountPoint) {
        return false;
    }

    /**
     * Without snapshots nothing is redirected: empty, as for a volume that has no snapshot.
     */
    @Override
    public Optional<Function<TreePath, TreePath>> createMountPointRedirectionFunction(Volume volume, TreePath mountPoint,
            FileRedirectTracker fileRedirectTracker) {
        return Optional.empty();
    }

    /**
     * There is nothing to set up, release or report, so start, abort, setBackupSucceeded, done and
     * close are no-ops.
     */
    @Override
    public void start(CancellationToken cancellationToken, IssueHandler issueHandler) {

    }

    @Override
    public void abort(String source) {

    }

    @Override
    public void setBackupSucceeded(VssWriterComponentId componentId, boolean succeeded) {

    }

    @Override
    public void done(CancellationToken cancellationToken, IssueHandler issueHandler) {

    }

    @Override
    public Optional<String> saveAsXML() {
        return Optional.empty();
    }

    @Override
    public void close() {

    }
}
