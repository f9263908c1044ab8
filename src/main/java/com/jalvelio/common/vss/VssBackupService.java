/*
 * A snapshot service set up for a backup: besides its writers and selections it is primed from the
 * last backup's optional meta input, answers three check flags (fsr, backup, restore), supplies
 * metadata items, a selection check, a component check factory and an optional offline detector,
 * and offers optional resolvers that word messages and issues for added, succeeded and failed
 * components; as a completed handler it also receives the finished components.
 */
package com.jalvelio.common.vss;

import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.file.FeatureFileSelections;
import com.jalvelio.common.meta.MetaDataItemsSource;
import com.jalvelio.common.meta.MetaInput;
import com.jalvelio.scan.Volume;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssSelectionModelCheck;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.scan.VssComponentCheckFactory;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public interface VssBackupService extends VssServiceSnap, VssComponentsCompletedHandler {
    void initializeLastBackup(Optional<MetaInput> metaInput) throws IOException;

    @Override
    FeatureFileSelections getFeatureFileSelections(Iterable<Volume> volumes, VssTreeModel vssTreeModel, FileRedirectTracker fileRedirectTracker);

    boolean fsrChecks();
    boolean backupChecks();
    boolean restoreChecks();
    MetaDataItemsSource getMetaItems();

    VssSelectionModelCheck getVssSelectionModelCheck();
    VssComponentCheckFactory getVssComponentCheckFactory();
    Optional<VssOfflineEntityDetector> offlineForBackup();

    Optional<VssComponentMessageResolver> backupAdded();
    Optional<VssComponentMessageResolver> backupSuccess();
    Optional<VssComponentIssueResolver> backupFailed();

    static List<VssComponentCheckFactory> getVssComponentCheckFactories(List<VssBackupService> services) {
        // One check factory per service, in the services' order; an empty list gives an empty
        // list.
        return services.stream()
                .map(VssBackupService::getVssComponentCheckFactory)
                .collect(Collectors.toList());
    }
}
