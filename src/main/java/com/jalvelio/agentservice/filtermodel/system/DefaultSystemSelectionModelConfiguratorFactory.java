/*
 * Builds the system selection-model configurators by putting the backup-client exclusion
 * configurator ahead of whatever an OS-specific factory produces for the given volumes and
 * optional Windows system model. Callers receive a single joined sequence that holds the fixed
 * configurator first and then the delegate's results.
 */
package com.jalvelio.agentservice.filtermodel.system;

import com.jalvelio.scan.Volume;
import com.jalvelio.selection.configure.SelectionModelConfigurator;
import com.jalvelio.service.selectionmodel.SystemSelectionModelConfiguratorFactory;
import com.jalvelio.service.selectionmodel.WindowsSystemModel;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.Optional;

public class DefaultSystemSelectionModelConfiguratorFactory implements SystemSelectionModelConfiguratorFactory {

    private final SystemSelectionModelConfiguratorFactory osSystemSelectionModelConfiguratorFactory;
    private final BackupClientSystemModelConfigurator backupClientSystemModelConfigurator;

    public DefaultSystemSelectionModelConfiguratorFactory(
            SystemSelectionModelConfiguratorFactory osSystemSelectionModelConfiguratorFactory,
            BackupClientSystemModelConfigurator backupClientSystemModelConfigurator) {
        this.osSystemSelectionModelConfiguratorFactory = osSystemSelectionModelConfiguratorFactory;
        this.backupClientSystemModelConfigurator = backupClientSystemModelConfigurator;
    }

    @Override
    public Iterable<SelectionModelConfigurator> createConfigurators(Iterable<Volume> volumes, Optional<WindowsSystemModel> windowsSystemModel) {

        // Iterables.concat returns a view rather than a copy, so the delegate's iterable is walked
        // each time the result is iterated. The backup-client configurator always comes first, so
        // callers that apply configurators in order run it before the OS ones.
        return Iterables.concat(Collections.singleton(backupClientSystemModelConfigurator),
                osSystemSelectionModelConfiguratorFactory.createConfigurators(volumes, windowsSystemModel));
    }
}
