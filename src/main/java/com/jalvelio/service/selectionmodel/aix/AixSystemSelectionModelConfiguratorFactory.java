/*
 * Supplies the AIX selection-model configurator. createConfigurators ignores the Windows system
 * model and returns an immutable one-element set. That set holds a new AixSystemModelConfigurator,
 * built on every call from the given volumes and the injected tree-path factory.
 */
package com.jalvelio.service.selectionmodel.aix;

import com.jalvelio.common.TreePathFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.configure.SelectionModelConfigurator;
import com.jalvelio.service.selectionmodel.SystemSelectionModelConfiguratorFactory;
import com.jalvelio.service.selectionmodel.WindowsSystemModel;

import java.util.Collections;
import java.util.Optional;

public class AixSystemSelectionModelConfiguratorFactory implements SystemSelectionModelConfiguratorFactory {
    private final TreePathFactory treePathFactory;

    public AixSystemSelectionModelConfiguratorFactory(TreePathFactory treePathFactory) {
        this.treePathFactory = treePathFactory;
    }

    @Override
    public Iterable<SelectionModelConfigurator> createConfigurators(Iterable<Volume> volumes,
                                                                    Optional<WindowsSystemModel> systemModelOptional) {
        return Collections.singleton(new AixSystemModelConfigurator(volumes, treePathFactory));
    }
}
