/*
 * Builds the selection-model configurators for a platform from the scanned volumes and an optional
 * Windows system model.
 */
package com.jalvelio.service.selectionmodel;

import com.jalvelio.scan.Volume;
import com.jalvelio.selection.configure.SelectionModelConfigurator;

import java.util.Optional;

public interface SystemSelectionModelConfiguratorFactory {
   Iterable<SelectionModelConfigurator> createConfigurators(Iterable<Volume> volumes, Optional<WindowsSystemModel> windowsSystemModel);
}
