/*
 * Connects full system recovery to the VSS backup flow. It answers the feature and VSS service
 * queries from the shared FsrModelEditor. snapForBackup and snapForSize each capture the current
 * FsrModel in a FsrVssBackupServiceSnap. That snapshot includes every scanned VSS writer except
 * the excluded ones, adds boot-configuration and drive-root file selections, and writes the model
 * into the backup's meta items. loadFromBackup reads that meta item back. In a snapshot,
 * initialise must run before getWriterIds or getVssWriterEditors, because both read the editor
 * that initialise fills.
 */
package com.jalvelio.service.fsr;

import com.jalvelio.backup.BackupInfo;
import com.jalvelio.common.FileRedirectTracker;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.common.feature.FeatureType;
import com.jalvelio.common.feature.IdentifiableFeature;
import com.jalvelio.common.file.FeatureFileSelections;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.meta.MetaDataItem;
import com.jalvelio.common.meta.MetaDataItemsSource;
import com.jalvelio.common.meta.MetaInput;
import com.jalvelio.common.vss.VssBackupService;
import com.jalvelio.common.vss.VssComponentCompleted;
import com.jalvelio.common.vss.VssService;
import com.jalvelio.common.vss.VssServiceCustomizer;
import com.jalvelio.common.vss.VssSizeService;
import com.jalvelio.common.vss.VssWriterEditors;
import com.jalvelio.dto.fsr.FsrTransferModel;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.service.fsr.common.FsrFeature;
import com.jalvelio.service.generic.AbsentVssFileSelectionCheck;
import com.jalvelio.service.generic.GenericVssToolkit;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.vss.VssComponentIssueResolver;
import com.jalvelio.vss.VssComponentMessageResolver;
import com.jalvelio.vss.VssOfflineEntityDetector;
import com.jalvelio.vss.VssSelectionModelCheck;
import com.jalvelio.vss.model.VssTreeModel;
import com.jalvelio.vss.scan.VssComponentCheckFactory;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Full system recovery feature. Its on/off state lives in the shared FsrModelEditor; setModel also
 * writes it to disk. As the FsrFeature it hands out that same model, so /features, backup details
 * and the backup read what FullSystemBackupController set.
 */
@Component
public class FsrFeatureService implements VssService, IdentifiableFeature, FsrFeature
{
    /**
     * Shared by every snapshot this service creates. initialise adds writer inclusions and
     * exclusions to it, and nothing in this class clears it.
     */
    private final BasicLayeredSelectionModelEditor selectionModelEditor = new BasicLayeredSelectionModelEditor();

    private final StringResource strRes;
    private final TreePathFactory treePathFactory;
    private final FsrSelections fsrSelections;
    private final GenericVssToolkit vssToolkit;
    private final FsrModelIO modelIO;
    private final FsrModelEditor modelEditor;
    private final FsrMetaLookup metaLookup;

    @Autowired
    public FsrFeatureService(StringResource strRes,
                        TreePathFactory treePathFactory,
                        FsrSelections fsrSelections,
                        GenericVssToolkit vssToolkit,
                        FsrModelIO modelIO,
                        FsrModelEditor modelEditor,
                        FsrMetaLookup metaLookup)
    {
        this.strRes = strRes;
        this.treePathFactory = treePathFactory;
        this.fsrSelections = fsrSelections;
        this.vssToolkit = vssToolkit;
        this.modelIO = modelIO;
        this.modelEditor = modelEditor;
        this.metaLookup = metaLookup;
    }

    @Override
    public int getId()
    {
        return FeatureType.FSR.getId();
    }

    @Override
    public String getInternalName()
    {
        return "FULL_SYSTEM_RECOVERY";
    }

    @Override
    public boolean isSupported()
    {
        // Support follows the VSS toolkit.
        return vssToolkit.isSupported();
    }

    public boolean isEnabled()
    {
        return modelEditor.getModel().isEnabled();
    }

    @Override
    public boolean isEnabled(SettingStore settingStore)
    {
        return isEnabled();
    }

    @Override
    public boolean isEmpty(SettingStore settingStore)
    {
        // Empty when VSS is unsupported or the feature is off. For example, supported but disabled
        // gives true.
        return !isSupported() || !isEnabled();
    }

    public void updateModel(VssTreeModel vssTreeModel)
    {

    }

    public FsrModel getModel()
    {
        return modelEditor.getModel();
    }

    public void setModel(FsrModel model) throws IOException
    {
        // The model is changed in memory before it is written. If the write throws, the new model
        // is already in effect but is not on disk.
        modelEditor.setModel(model);
        modelIO.saveApplicationModel(modelEditor.getModel());
    }

    public FsrTransferModel getTransferModel()
    {
        // Builds a new transfer object from the current model on each call.
        return modelIO.save(modelEditor.getModel());
    }

    @Override
    public com.jalvelio.service.fsr.common.FsrModel getModel(SettingStore settingStore)
    {
        // The setting store is ignored, as in isEnabled.
        return toFeatureModel(modelEditor.getModel());
    }

    /**
     * The model is kept in the application folder it is loaded from at start, not in modelDirPath.
     */
    @Override
    public void setTransferModel(FsrTransferModel transferModel, Path modelDirPath) throws IOException
    {
        setModel(modelIO.load(transferModel));
    }

    /**
     * The model stored in configLocation; disabled when it holds none or it cannot be read.
     */
    @Override
    public Optional<com.jalvelio.service.fsr.common.FsrModel> getFsrModel(Path configLocation)
    {
        // Always present, because loadModel falls back to a disabled model instead of failing.
        return Optional.of(toFeatureModel(modelIO.loadModel(configLocation)));
    }

    private static com.jalvelio.service.fsr.common.FsrModel toFeatureModel(FsrModel model)
    {
        // Only the enabled flag is carried over; the second part is left empty.
        return new com.jalvelio.service.fsr.common.FsrModel(
                new com.jalvelio.service.fsr.common.FsrModel.UserModel(model.isEnabled()), Optional.empty());
    }

    @Override
    public VssBackupService snapForBackup(List<VssServiceCustomizer> customizers,
                                          SettingStore settingStore)
    {
        // The snapshot holds the model as it is now. FsrModel cannot change, so a later setModel
        // does not affect a backup that is already running.
        return new FsrVssBackupServiceSnap(modelEditor.getModel());
    }

    @Override
    public VssSizeService snapForSize(List<VssServiceCustomizer> customizers)
    {
        // The same snapshot class serves size estimation, with the same captured model.
        return new FsrVssBackupServiceSnap(modelEditor.getModel());
    }

    @Override
    public Optional<FsrTransferModel> loadFromBackup(BackupInfo backupInfo) throws IOException
    {
        // Reads back the meta item that produceOutputModelMetaItem writes under the same name.
        return metaLookup.findModel(backupInfo.getMetaInput());
    }

    /**
     * An inner class, so it uses the service's string resources, toolkit, selections and shared
     * selectionModelEditor.
     */
    private class FsrVssBackupServiceSnap implements VssBackupService, VssSizeService
    {
        private final FsrModel model;

        FsrVssBackupServiceSnap(FsrModel model)
        {
            this.model = model;
        }

        @Override
        public String getName()
        {
            return strRes.getString("fsr.page.title");
        }

        @Override
        public boolean hasSelection()
        {
            // There is a selection only if the feature was enabled when the snapshot was taken.
            return model.isEnabled();
        }

        @Override
        public List<UUID> getWriterIds()
        {
            // Reflects only what initialise has put into the shared editor, copied into an
            // immutable list.
            return ImmutableList.copyOf(vssToolkit.getWriterClassIds(selectionModelEditor.build()));
        }

        @Override
        public void initialise() throws IOException
        {
            // Writers come from a live scan. applySelections includes each of them, then excludes
            // the fixed set from FsrWriterInfo.
            VssTreeModel writers = vssToolkit.getWriters();
            fsrSelections.applySelections(selectionModelEditor, writers);
        }

        @Override
        public void initializeLastBackup(Optional<MetaInput> lastBackupInput)
        {
        }

        @Override
        public FeatureFileSelections getFeatureFileSelections(Iterable<Volume> volumes, VssTreeModel vssModel, FileRedirectTracker fileRedirectTracker)
        {
            // A new editor on each call, so the BCD and drive-root selections for one set of
            // volumes do not build up across calls.
            BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();
            fsrSelections.applyBCDFileRootSelection(editor, vssModel);
            fsrSelections.applyVolumeRootSelection(editor, volumes);
            return new FeatureFileSelections(FeatureType.FSR, editor);
        }

        @Override
        public boolean fsrChecks()
        {
            return true;
        }

        @Override
        public boolean backupChecks()
        {
            return true;
        }

        @Override
        public boolean restoreChecks()
        {
            return false;
        }

        @Override
        public boolean enableBackupBootableSystemState()
        {
            return true;
        }

        @Override
        public VssWriterEditors getVssWriterEditors(IssueHandler issueHandler)
        {
            // Writer selections come from the shared editor; the second editor is empty.
            return new VssWriterEditors(selectionModelEditor, new BasicLayeredSelectionModelEditor());
        }

        @Override
        public void update(VssTreeModel vssTreeModel)
        {

        }

        @Override
        public void backupComponentsCompleted(long backupDateInSeconds, Map<TreePath, VssComponentCompleted> backedupComponents)
        {
        }

        @Override
        public MetaDataItemsSource getMetaItems()
        {
            // The bytes are produced only when the meta items are pulled, so they reflect the
            // model this snapshot captured.
            return MetaDataItemsSource.lazy(this::produceOutputModelMetaItem);
        }

        private MetaDataItem produceOutputModelMetaItem()
        {
            try
            {
                byte[] data = modelIO.getBytes(model);
                // Stored under FsrModel.json, the name FsrMetaLookup.findModel looks for, so
                // loadFromBackup and FsrEnabledInBackupCheck can find it.
                return new MetaDataItem(treePathFactory.create(FsrMetaInfo.MODEL_NAME), data);
            }
            catch (IOException e)
            {
                // An IOException during serialisation is rethrown unchecked.
                throw new IllegalStateException("could not convert full system recovery model to bytes", e);
            }
        }

        @Override
        public VssSelectionModelCheck getVssSelectionModelCheck()
        {
            return new AbsentVssFileSelectionCheck();
        }

        @Override
        public VssComponentCheckFactory getVssComponentCheckFactory()
        {
            return VssComponentCheckFactory.empty();
        }

        @Override
        public Optional<VssOfflineEntityDetector> offlineForBackup()
        {
            return Optional.empty();
        }

        @Override
        public Optional<VssComponentMessageResolver> backupAdded()
        {
            return Optional.empty();
        }

        @Override
        public Optional<VssComponentMessageResolver> backupSuccess()
        {
            return Optional.empty();
        }

        @Override
        public Optional<VssComponentIssueResolver> backupFailed()
        {
            return Optional.empty();
        }
    }
}
