/*
 * Client used when VSS is off. It initializes nothing, reports no writers, components or
 * providers, and hands out disabled backup and restore sets whose operations do nothing.
 */
package com.jalvelio.vss;

import com.jalvelio.common.CancellationToken;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.selection.VssComponentRestoreSet;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

class DisabledVssClient implements VssClient {
    /**
     * Parsing writer documents needs VSS, so this always fails rather than returning an empty
     * model.
     */
    @Override
    public VssTreeModel loadWriterModel(Iterable<String> documents) {
        throw new UnsupportedOperationException();
    }

    @Override
    public VssProviderModel getProviderModel() {
        // Without VSS there are no providers.
        return Collections::emptyList;
    }

    @Override
    public void initializeForBackup(CancellationToken cancellationToken, VssBackupSpec spec) {

    }

    @Override
    public void initializeForRestore(CancellationToken cancellationToken, String backupComponentDocument, UUID[] writersToEnable) {

    }

    @Override
    public VssTreeModel getWriterModel() {
        return VssTreeModel.empty();
    }

    public List<VssWriterComponents> getWriterComponentsList() {
        return Collections.emptyList();
    }

    /**
     * Ignores the components and resolver; each call builds a new disabled set with its own random
     * id.
     */
    @Override
    public VssBackupSet startBackupSet(List<VssWriterComponentId> components, VssComponentMessageResolver componentAdded) {
        return new DisabledVssBackupSet();
    }

    /**
     * Ignores its arguments and returns a restore set whose calls are no-ops.
     */
    @Override
    public VssRestoreSet createRestoreSet(VssComponentRestoreSet components, VssComponentMessageResolver componentAdded, VssSubcomponentMessageResolver subcomponentAdded) {
        return new DisabledVssRestoreSet();
    }

    @Override
    public void close() {

    }
}
