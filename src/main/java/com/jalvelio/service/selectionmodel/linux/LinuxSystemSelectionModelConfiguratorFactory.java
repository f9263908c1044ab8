/*
 * Supplies the Linux selection-model configurator. It reads the included file system types from
 * the setting store each time createConfigurators runs, so a changed setting applies to the next
 * configurator built. The store and the setting object are injected together because the setting's
 * value is read through the store.
 */
package com.jalvelio.service.selectionmodel.linux;

import com.jalvelio.common.TreePathFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.configure.SelectionModelConfigurator;
import com.jalvelio.service.selectionmodel.SystemSelectionModelConfiguratorFactory;
import com.jalvelio.service.selectionmodel.WindowsSystemModel;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.LinuxIncludeFilesystemTypesSetting;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

public class LinuxSystemSelectionModelConfiguratorFactory implements SystemSelectionModelConfiguratorFactory {
    private final TreePathFactory treePathFactory;
    private final SettingStore settingStore;
    /**
     * Holds the comma list of file system type names; letter case does not matter because the
     * value is lowercased before splitting.
     */
    private final LinuxIncludeFilesystemTypesSetting includeFilesystemTypesSetting;

    public LinuxSystemSelectionModelConfiguratorFactory(TreePathFactory treePathFactory, SettingStore settingStore,
                                                        LinuxIncludeFilesystemTypesSetting includeFilesystemTypesSetting) {
        this.treePathFactory = treePathFactory;
        this.settingStore = settingStore;
        this.includeFilesystemTypesSetting = includeFilesystemTypesSetting;
    }

    @Override
    public Iterable<SelectionModelConfigurator> createConfigurators(Iterable<Volume> volumes,
                                                                    Optional<WindowsSystemModel> systemModelOptional) {
        // The Windows system model is ignored on Linux. The volumes, the tree-path factory and the
        // file system types the user includes (a comma list) reach the configurator, always as a
        // one-element result.
        Set<String> includedTypes = ImmutableSet.copyOf(Splitter.on(',').trimResults().omitEmptyStrings()
                .split(includeFilesystemTypesSetting.getValue(settingStore).toLowerCase()));
        // Example: a setting of " EXT4, xfs,,nfs ,xfs" is lowercased, split, trimmed and stripped
        // of empty pieces, giving {ext4, xfs, nfs} with the repeated xfs collapsed. An empty
        // setting gives an empty set.
        return Collections.singleton(new LinuxSystemModelConfigurator(volumes, treePathFactory, includedTypes));
    }
}
