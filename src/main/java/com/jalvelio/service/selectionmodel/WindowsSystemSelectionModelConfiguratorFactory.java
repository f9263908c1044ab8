/*
 * Builds the one selection-model configurator used on Windows. createConfigurators wraps the
 * result of createNativeConfigurator in an immutable one-element set. That configurator gets the
 * injected tree-path factory, string resource and settings facade, plus a lazily computed list of
 * volume root paths, the optional system model, and a special-string resolver made from the same
 * volumes.
 */
package com.jalvelio.service.selectionmodel;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.configure.SelectionModelConfigurator;
import com.google.common.base.Joiner;
import com.google.common.base.Suppliers;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

public class WindowsSystemSelectionModelConfiguratorFactory implements SystemSelectionModelConfiguratorFactory {

    private final TreePathFactory treePathFactory;
    private final SpecialStringResolverProvider windowsSpecialStringResolverProvider;
    private final StringResource stringResource;
    private final WindowsSystemModelConfigurator.SettingsFacade settings;

    public WindowsSystemSelectionModelConfiguratorFactory(TreePathFactory treePathFactory,
                                                          SpecialStringResolverProvider windowsSpecialStringResolverProvider,
                                                          StringResource stringResource,
                                                          WindowsSystemModelConfigurator.SettingsFacade settings) {
        this.treePathFactory = treePathFactory;
        this.windowsSpecialStringResolverProvider = windowsSpecialStringResolverProvider;
        this.stringResource = stringResource;
        this.settings = settings;
    }

    @Override
    public Iterable<SelectionModelConfigurator> createConfigurators(Iterable<Volume> volumes,
                                                                    Optional<WindowsSystemModel> systemModelOptional) {
        return Collections.singleton(createNativeConfigurator(volumes, systemModelOptional));
    }

    private SelectionModelConfigurator createNativeConfigurator(Iterable<Volume> volumes,
                                                                Optional<WindowsSystemModel> systemModelOptional) {
        // Memoized, so the volumes are walked only on the first get() and the same list is
        // returned after that. Each mount point of each volume adds one entry: a volume with two
        // mount points adds two paths, and one with none adds nothing.
        Supplier<List<String>> roots = Suppliers.memoize(() -> {
            List<String> paths = Lists.newArrayList();
            for (Volume volume : volumes) {
                for (TreePath mountPath : volume.getMountPoints()) {
                    // The mount path is rendered with File.separatorChar as the joiner, which is a
                    // backslash when running on Windows.
                    paths.add(mountPath.getFullPath(Joiner.on(File.separatorChar)));
                }
            }
            return paths;
        });
        return new WindowsSystemModelConfigurator(
                treePathFactory,
                roots,
                systemModelOptional,
                windowsSpecialStringResolverProvider.create(volumes),
                stringResource,
                settings
        );
    }
}
