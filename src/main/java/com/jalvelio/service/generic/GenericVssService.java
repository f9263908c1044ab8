/*
 * Hands the VSS pipeline a named writer selection without running any shadow copy work of its own.
 * Each snapForBackup or snapForSize call takes copy() of the live writer-selection editor and
 * wraps it in an inner GenericVssBackupService. That object builds its selection model once and
 * answers the name, writer ids, selection presence and check flags from that snapshot. Writer ids
 * come from GenericVssToolkit, which reads the root name of each inclusion path as a UUID. The
 * other hooks return empty results or do nothing, so the service adds no files, metadata,
 * component checks or message resolvers.
 */
package com.jalvelio.service.generic;

import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.file.FeatureFileSelections;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItemsSource;
import com.jalvelio.common.meta.MetaInput;
import com.jalvelio.common.vss.VssBackupService;
import com.jalvelio.common.vss.VssComponentCompleted;
import com.jalvelio.common.vss.VssService;
import com.jalvelio.common.vss.VssServiceCustomizer;
import com.jalvelio.common.vss.VssSizeService;
import com.jalvelio.common.vss.VssWriterEditors;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.basic.BasicSelectionModel;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssSelectionModelCheck;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.scan.VssComponentCheckFactory;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * A service which does not perform any vss operation. It hands on a writer selection under a
 * name: the generic VSS writers', or a feature's own (system state, Hyper-V).
 */
public class GenericVssService implements VssService {
    private final StringResource strRes;
    private final GenericVssToolkit vssToolkit;
    /**
     * Live editor of the writer selection; it is only read through copy(), once per snap.
     */
    private final BasicLayeredSelectionModelEditor vssWriterSelectionModelEditor;
    /**
     * String resource key, resolved by getName on each call.
     */
    private final String nameKey;
    private final boolean bootableSystemState;

    /**
     * Package-private default: named by "ui.vss.writers" and answering false to
     * enableBackupBootableSystemState.
     */
    GenericVssService(StringResource strRes, GenericVssToolkit genericVssToolkit,
            BasicLayeredSelectionModelEditor vssWriterSelectionModelEditor) {
        this(strRes, genericVssToolkit, vssWriterSelectionModelEditor, "ui.vss.writers", false);
    }

    /**
     * A feature's writer selection, named by the given string resource key; bootableSystemState
     * is the snapshots' answer to enableBackupBootableSystemState.
     */
    public GenericVssService(StringResource strRes, GenericVssToolkit genericVssToolkit,
            BasicLayeredSelectionModelEditor vssWriterSelectionModelEditor, String nameKey, boolean bootableSystemState) {
        this.strRes = strRes;
        this.vssToolkit = genericVssToolkit;
        this.vssWriterSelectionModelEditor = vssWriterSelectionModelEditor;
        this.nameKey = nameKey;
        this.bootableSystemState = bootableSystemState;
    }

    @Override
    public VssBackupService snapForBackup(List<VssServiceCustomizer> customizers, SettingStore settingStore) {
        return this.snap();
    }

    @Override
    public VssSizeService snapForSize(List<VssServiceCustomizer> customizers) {
        return this.snap();
    }

    /**
     * Called per snap, so each returned service holds its own copy() of the editor rather than the
     * shared field.
     */
    private GenericVssBackupService snap() {
        return new GenericVssBackupService(vssWriterSelectionModelEditor.copy());
    }

    /**
     * Implements both VssBackupService and VssSizeService so one snapshot class serves the backup
     * path and the size path.
     */
    private class GenericVssBackupService implements VssBackupService, VssSizeService {
        private final BasicLayeredSelectionModelEditor snappedVssWriterSelectionModelEditor;
        private final BasicSelectionModel snappedBasicSelectionModel;

        GenericVssBackupService(BasicLayeredSelectionModelEditor snappedVssWriterSelectionModelEditor) {
            this.snappedVssWriterSelectionModelEditor = snappedVssWriterSelectionModelEditor;
            // The model is built once here, so hasSelection and getWriterIds answer from the same
            // built state.
            this.snappedBasicSelectionModel = snappedVssWriterSelectionModelEditor.build();
        }

        @Override
        public String getName() {
            return strRes.getString(nameKey);
        }

        @Override
        public boolean hasSelection() {
            // False when the snapped selection has no inclusion roots, for example when no writer
            // is selected.
            return snappedBasicSelectionModel.hasInclusionRoots();
        }

        @Override
        public List<UUID> getWriterIds() {
            // The toolkit collects ids through a HashSet, so each writer appears once and the
            // order is unspecified; a root whose name is not a UUID string makes UUID.fromString
            // throw IllegalArgumentException.
            return ImmutableList.copyOf(vssToolkit.getWriterClassIds(snappedBasicSelectionModel));
        }

        @Override
        public void initialise() throws IOException {
        }

        @Override
        public void initializeLastBackup(Optional<MetaInput> lastBackupInput) {
        }

        @Override
        public FeatureFileSelections getFeatureFileSelections(Iterable<Volume> volumes, VssTreeModel vssTreeModel,
                FileRedirectTracker fileRedirectTracker) {
            // Contributes no files: a LOCAL_FILES selection backed by a new, empty editor,
            // whatever volumes, tree model or redirects are passed.
            return new FeatureFileSelections(FeatureType.LOCAL_FILES, new BasicLayeredSelectionModelEditor());
        }

        /**
         * The fsr check is off, and backup and restore checks are on; bootable system state is
         * the service's own.
         */
        @Override
        public boolean fsrChecks() {
            return false;
        }

        @Override
        public boolean backupChecks() {
            return true;
        }

        @Override
        public boolean restoreChecks() {
            return true;
        }

        @Override
        public boolean enableBackupBootableSystemState() {
            return bootableSystemState;
        }

        @Override
        public VssWriterEditors getVssWriterEditors(IssueHandler issueHandler) {
            // Pairs the snapped editor with a new empty editor; the issue handler is not used.
            return new VssWriterEditors(snappedVssWriterSelectionModelEditor,
                    new BasicLayeredSelectionModelEditor());
        }

        @Override
        public void update(VssTreeModel vssTreeModel) {
        }

        @Override
        public void backupComponentsCompleted(long backupDateInSeconds, Map<TreePath, VssComponentCompleted> components) {
        }

        @Override
        public MetaDataItemsSource getMetaItems() {
            // No metadata items are contributed to the backup.
            return MetaDataItemsSource.empty();
        }

        @Override
        public VssSelectionModelCheck getVssSelectionModelCheck() {
            // A new check object is returned on every call.
            return new AbsentVssFileSelectionCheck();
        }

        @Override
        public VssComponentCheckFactory getVssComponentCheckFactory() {
            return VssComponentCheckFactory.empty();
        }

        @Override
        public Optional<VssOfflineEntityDetector> offlineForBackup() {
            // No offline detector or message or issue resolver is offered: this method and the
            // three below all return Optional.empty().
            return Optional.empty();
        }

        @Override
        public Optional<VssComponentMessageResolver> backupAdded() {
            return Optional.empty();
        }

        @Override
        public Optional<VssComponentMessageResolver> backupSuccess() {
            return Optional.empty();
        }

        @Override
        public Optional<VssComponentIssueResolver> backupFailed() {
            return Optional.empty();
        }
    }
}
