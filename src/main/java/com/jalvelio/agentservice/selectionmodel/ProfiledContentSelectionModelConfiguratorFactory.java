/*
 * Contract for turning profile content bytes, scanned volumes and an optional system model into a
 * selection model configurator.
 */
package com.jalvelio.agentservice.selectionmodel;

import com.jalvelio.common.TreePathFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.configure.SelectionModelConfigurator;
import com.jalvelio.service.selectionmodel.WindowsSystemModel;

import java.util.Optional;

public interface ProfiledContentSelectionModelConfiguratorFactory {
	/**
	 * The shown implementation returns empty when its register load finds nothing.
	 */
	Optional<SelectionModelConfigurator> createProfileModelConfigurator(
			Iterable<Volume> volumes,
			Optional<WindowsSystemModel> systemModel,
			TreePathFactory treePathFactory,
			byte[] content,
			boolean applyInclusions);
}
