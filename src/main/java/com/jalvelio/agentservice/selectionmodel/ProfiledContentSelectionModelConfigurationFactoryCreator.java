/*
 * Builds a profile-based selection model configurator from raw profile content. The Spring-managed
 * nested Factory loads a filter register from the volumes, the optional system model and the
 * bytes. When that load yields a register, the Factory wraps it in a configurator.
 */
package com.jalvelio.agentservice.selectionmodel;

import com.jalvelio.agentservice.filtermodel.profile.ProfileFilterRegisterLoader;
import com.jalvelio.agentservice.filtermodel.profile.ProfileModelConfigurator;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.configure.SelectionModelConfigurator;
import com.jalvelio.service.selectionmodel.WindowsSystemModel;

import java.util.Optional;

import org.springframework.stereotype.Component;

public class ProfiledContentSelectionModelConfigurationFactoryCreator {
	/**
	 * Registered as a bean so that callers can inject the factory interface. The outer class only
	 * serves as its container.
	 */
	@Component
	static class Factory implements ProfiledContentSelectionModelConfiguratorFactory {

		private final StringResource stringResource;

		Factory(StringResource stringResource) {
			this.stringResource = stringResource;
		}

		@Override
		public Optional<SelectionModelConfigurator> createProfileModelConfigurator(
				final Iterable<Volume> volumes,
				final Optional<WindowsSystemModel> systemModel,
				final TreePathFactory treePathFactory,
				final byte[] content,
				final boolean applyInclusions) {
			// An empty load result stays empty, so no configurator is built in that case.
			// applyInclusions is passed to the configurator unchanged.
			return new ProfileFilterRegisterLoader(volumes, systemModel, treePathFactory, content, stringResource)
					.load()
					.map(register -> new ProfileModelConfigurator(register, applyInclusions));
		}
	}
}
