/*
 * Builds FileSelectionModelEditorFunction values that, given an optional account id and the
 * volumes, produce a BasicLayeredSelectionModelEditor configured from a backup-set content set.
 * createFromCurrentBackupSet and createFromPreviousBackup load a content set, either the default
 * backup set from the setting store or one from a backup path, and pass it to create. If loading
 * throws IOException, they return a function that yields an empty editor on each call. create may
 * wrap its function with includeVolumesIfNoneIncluded, which decides through
 * includeLocalFilesByDefault by reading profile settings first and the setting store second.
 */
package com.jalvelio.agentservice.selection;

import com.jalvelio.agentservice.backupset.BackupSetIO;
import com.jalvelio.agentservice.filtermodel.FilterModelLoader;
import com.jalvelio.agentservice.selectionmodel.ProfiledContentSelectionModelConfiguratorFactory;
import com.jalvelio.agentservice.selectionmodel.SelectionModelEditorContentSetFactory;
import com.jalvelio.agentservice.selectionmodel.SelectionModelEditorFactory;
import com.jalvelio.common.ProfileSettingsFactory;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.scan.FileSelectionModelEditorFunction;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.Authority;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.service.config.DataDirectoriesFactory;
import com.jalvelio.service.exclusion.ExclusionsFeatureService;
import com.jalvelio.service.local.DefaultFilesSelectionModelConfiguratorFactory;
import com.jalvelio.service.selectionmodel.SelectionModelEditorContentSet;
import com.jalvelio.service.selectionmodel.SpecialPathResolverProvider;
import com.jalvelio.service.selectionmodel.SystemSelectionModelConfiguratorFactory;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.DefaultIncludeLocalFilesSetting;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only collaborators fixed in the constructor. All per-request data comes in as method
 * arguments or, inside the returned functions, as call arguments.
 */
public class SelectionModelEditorCreator {
    private static final Logger LOGGER = LoggerFactory.getLogger(SelectionModelEditorCreator.class);
    private final TreePathFactory treePathFactory;
    private final SelectionModelEditorContentSetFactory selectionModelEditorContentSetFactory;
    private final StringResource stringResource;
    private final FilterModelLoader filterModelLoader;
    private final DataDirectoriesFactory dataDirectoriesFactory;
    private final SpecialPathResolverProvider specialPathResolverProvider;
    private final ExclusionsFeatureService exclusionsFeatureService;
    private final DefaultFilesSelectionModelConfiguratorFactory defaultFilesSelectionModelConfiguratorFactory;
    private final SystemSelectionModelConfiguratorFactory.Creator systemSelectionModelConfiguratorFactoryCreator;
    private final ProfiledContentSelectionModelConfiguratorFactory profiledContentSelectionModelConfiguratorFactory;
    private final ProfileSettingsFactory profileSettingsFactory;
    private final DefaultIncludeLocalFilesSetting defaultIncludeLocalFilesSetting;

    public SelectionModelEditorCreator(TreePathFactory treePathFactory, SelectionModelEditorContentSetFactory selectionModelEditorContentSetFactory, StringResource stringResource, FilterModelLoader filterModelLoader, DataDirectoriesFactory dataDirectoriesFactory, SpecialPathResolverProvider specialPathResolverProvider, ExclusionsFeatureService exclusionsFeatureService, DefaultFilesSelectionModelConfiguratorFactory defaultFilesSelectionModelConfiguratorFactory, SystemSelectionModelConfiguratorFactory.Creator systemSelectionModelConfiguratorFactoryCreator, ProfiledContentSelectionModelConfiguratorFactory profiledContentSelectionModelConfiguratorFactory, ProfileSettingsFactory profileSettingsFactory, DefaultIncludeLocalFilesSetting defaultIncludeLocalFilesSetting) {
        this.treePathFactory = treePathFactory;
        this.selectionModelEditorContentSetFactory = selectionModelEditorContentSetFactory;
        this.stringResource = stringResource;
        this.filterModelLoader = filterModelLoader;
        this.dataDirectoriesFactory = dataDirectoriesFactory;
        this.specialPathResolverProvider = specialPathResolverProvider;
        this.exclusionsFeatureService = exclusionsFeatureService;
        this.defaultFilesSelectionModelConfiguratorFactory = defaultFilesSelectionModelConfiguratorFactory;
        this.systemSelectionModelConfiguratorFactoryCreator = systemSelectionModelConfiguratorFactoryCreator;
        this.profiledContentSelectionModelConfiguratorFactory = profiledContentSelectionModelConfiguratorFactory;
        this.profileSettingsFactory = profileSettingsFactory;
        this.defaultIncludeLocalFilesSetting = defaultIncludeLocalFilesSetting;
    }

    /**
     * The returned function captures settingStore, issueHandler and contentSet. It builds a new
     * SelectionModelEditorFactory on every call, because the data directories depend on the
     * account id given at call time. Until the default set's file is written, the default set
     * includes the roots of the volumes it is given, unless the profile or the setting says
     * otherwise or the profile includes something itself; the selection shown, backed up, sized
     * and analysed all come from here.
     */
    public FileSelectionModelEditorFunction create(SettingStore settingStore, IssueHandler issueHandler, SelectionModelEditorContentSet contentSet) {
        FileSelectionModelEditorFunction editorFunction = (accountIdOptional, volumes) -> {
            // The Windows system model comes from the content set, and the data directories are
            // resolved per call from the account id and the captured settingStore.
            SelectionModelEditorFactory selectionModelEditorFactory = new SelectionModelEditorFactory(this.treePathFactory, this.filterModelLoader, this.exclusionsFeatureService, this.defaultFilesSelectionModelConfiguratorFactory, contentSet.getWindowsSystemModel(), this.systemSelectionModelConfiguratorFactoryCreator.create(this.dataDirectoriesFactory.get(accountIdOptional, settingStore)), this.profiledContentSelectionModelConfiguratorFactory);
            return selectionModelEditorFactory.createEditor(volumes, contentSet, issueHandler);
        };
        // Evaluated once, when create runs, not on each call of the function. Later profile or
        // setting changes do not affect a function already made. Because of short-circuiting, the
        // profile is read only for an empty default set.
        if (contentSet.isDefaultSet() && contentSet.getBackupSetContent().isEmpty() && includeLocalFilesByDefault(settingStore)) {
            editorFunction = includeVolumesIfNoneIncluded(editorFunction);
        }
        return editorFunction;
    }

    public FileSelectionModelEditorFunction createFromCurrentBackupSet(SettingStore settingStore, IssueHandler issueHandler) {
        FileSelectionModelEditorFunction editorFunction;
        try {
            editorFunction = this.create(settingStore, issueHandler, this.selectionModelEditorContentSetFactory.loadSet(settingStore, BackupSetIO.DEFAULT_BACKUPSET_ID));
        } catch (IOException ex) {
            LOGGER.debug(this.stringResource.getString("could.not.get.backup.selection.from.disk"), ex);
            editorFunction = (accountIdOptional, volumes) -> {
                // Account id and volumes are ignored, and each call returns a fresh editor.
                return new BasicLayeredSelectionModelEditor();
            };
        }
        return editorFunction;
    }

    /**
     * The wrapped editor is built once only to test for inclusion roots. If there are none, each
     * given volume's root is included in the User layer; exclusions from the backup set stay.
     * Example: volumes C and D with a set that only excludes a folder end up including both roots.
     * A set that includes one folder is left as is.
     */
    private static FileSelectionModelEditorFunction includeVolumesIfNoneIncluded(FileSelectionModelEditorFunction function) {
        return (accountIdOptional, volumes) -> {
            BasicLayeredSelectionModelEditor editor = function.apply(accountIdOptional, volumes);
            // Only the built model's inclusion roots are read; the editor itself is what gets
            // returned.
            if (!editor.build().hasInclusionRoots()) {
                for (Volume volume : volumes) {
                    editor.getLayerEditor(Authority.User).includeNode(volume.getRootPath());
                }
            }
            return editor;
        };
    }

    /** The setting as the profile gives it, else as the store holds it. */
    private boolean includeLocalFilesByDefault(SettingStore settingStore) {
        try {
            Map<String, String> profile = profileSettingsFactory.get();
            if (profile.containsKey(DefaultIncludeLocalFilesSetting.KEY)) {
                // A present key wins even if its value is not "true": Boolean.parseBoolean turns
                // anything other than "true" (ignoring case), such as "yes", into false.
                return Boolean.parseBoolean(profile.get(DefaultIncludeLocalFilesSetting.KEY));
            }
        } catch (IOException ex) {
            // A failed profile read is treated like a missing key and falls through to the store
            // value.
            LOGGER.debug("Could not read the profile settings", ex);
        }
        return defaultIncludeLocalFilesSetting.getValue(settingStore);
    }

    /**
     * Same flow as createFromCurrentBackupSet, except the content set is loaded from the given
     * backup path.
     */
    public FileSelectionModelEditorFunction createFromPreviousBackup(SettingStore settingStore, IssueHandler issueHandler, Path backupPath) {
        FileSelectionModelEditorFunction editorFunction;
        try {
            editorFunction = this.create(settingStore, issueHandler, this.selectionModelEditorContentSetFactory.loadSetFromPreviousBackup(settingStore, backupPath));
        } catch (IOException ex) {
            LOGGER.debug(this.stringResource.getString("could.not.get.previous.backup.selection.from.disk"), ex);
            editorFunction = (accountIdOptional, volumes) -> {
                return new BasicLayeredSelectionModelEditor();
            };
        }
        return editorFunction;
    }
}
