/*
 * Assembles a fresh selection model editor for one backup set by feeding it configurators built
 * from the set's content and from injected services. createEditor turns the filters content into a
 * filter model and loads the user's global exclusions into a register. It then builds the backup
 * set, user, profile, default-files and system configurators, and has each configure the same
 * editor in turn. The collaborators are fixed at construction and none of them is replaced between
 * calls, so every call builds its configurators and editor anew.
 */
package com.jalvelio.agentservice.selectionmodel;

import com.jalvelio.agentservice.filtermodel.FilterModelLoader;
import com.jalvelio.agentservice.filtermodel.user.UserGlobalFilterRegister;
import com.jalvelio.agentservice.filtermodel.user.UserGlobalFilterRegisterLoader;
import com.jalvelio.agentservice.filtermodel.user.UserGlobalModelConfigurator;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.dto.exclusions.UserExclusionsModel;
import com.jalvelio.scan.Volume;
import com.jalvelio.selection.basic.BasicLayeredSelectionModelEditor;
import com.jalvelio.selection.configure.SelectionModelConfigurator;
import com.jalvelio.service.exclusion.ExclusionsFeatureService;
import com.jalvelio.service.filters.model.FilterModel;
import com.jalvelio.service.local.DefaultFilesSelectionModelConfiguratorFactory;
import com.jalvelio.service.selectionmodel.SelectionModelEditorContentSet;
import com.jalvelio.service.selectionmodel.SystemSelectionModelConfiguratorFactory;
import com.jalvelio.service.selectionmodel.WindowsSystemModel;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Builds a layered selection model editor by applying a fixed list of configurators to it.
 */
public class SelectionModelEditorFactory {
	/**
	 * Supplies the platform configurators, which createEditor appends after its five fixed ones;
	 * it receives the content set's Windows system model, not the injected one.
	 */
	private final SystemSelectionModelConfiguratorFactory systemSelectionModelConfiguratorFactory;
	private final TreePathFactory treePathFactory;
	private final FilterModelLoader filterModelLoader;
	private final ExclusionsFeatureService exclusionsFeatureService;
	private final DefaultFilesSelectionModelConfiguratorFactory defaultFilesSelectionModelConfiguratorFactory;
	/**
	 * May be empty; it is passed unchanged to the profile configurator factory for both the
	 * settings and the lock-down content.
	 */
	private final Optional<WindowsSystemModel> systemModel;
	private final ProfiledContentSelectionModelConfiguratorFactory profiledContentSelectionModelConfiguratorFactory;

	public SelectionModelEditorFactory(
			final TreePathFactory treePathFactory,
			final FilterModelLoader filterModelLoader,
			final ExclusionsFeatureService exclusionsFeatureService,
			final DefaultFilesSelectionModelConfiguratorFactory defaultFilesSelectionModelConfiguratorFactory,
			final Optional<WindowsSystemModel> windowsSystemModel,
			final SystemSelectionModelConfiguratorFactory systemSelectionModelConfiguratorFactory,
			final ProfiledContentSelectionModelConfiguratorFactory profiledContentSelectionModelConfiguratorFactory
	) {
		this.treePathFactory = treePathFactory;
		this.filterModelLoader = filterModelLoader;
		this.exclusionsFeatureService = exclusionsFeatureService;
		this.defaultFilesSelectionModelConfiguratorFactory = defaultFilesSelectionModelConfiguratorFactory;
		this.systemSelectionModelConfiguratorFactory = systemSelectionModelConfiguratorFactory;
		// The windowsSystemModel parameter is stored under the name systemModel.
		this.systemModel = windowsSystemModel;
		this.profiledContentSelectionModelConfiguratorFactory = profiledContentSelectionModelConfiguratorFactory;
	}

	/**
	 * Builds a new loader on every call, so the returned register reflects only the exclusions
	 * model handed in for this call.
	 */
	private UserGlobalFilterRegister loadGlobalFilterRegistry(
			final boolean caseSensitive,
			final UserExclusionsModel userExclusionsModel
	) {
		final UserGlobalFilterRegisterLoader loader =
				new UserGlobalFilterRegisterLoader(caseSensitive, userExclusionsModel);

		return loader.load();
	}

	public BasicLayeredSelectionModelEditor createEditor(
			final Iterable<Volume> volumes,
			final SelectionModelEditorContentSet contentSet,
			final IssueHandler issueHandler
	) {
		Preconditions.checkNotNull(volumes, "volumes");
		Preconditions.checkNotNull(contentSet, "contentSet");

		// The parsed filter model is used only by the backup set configurator below.
		final FilterModel filterModel = filterModelLoader.createRegistry(contentSet.getFiltersContent());

		// Case sensitivity is always off here, and the user exclusions are fetched anew on each
		// createEditor call.
		final UserGlobalFilterRegister userGlobalFilterRegister =
				loadGlobalFilterRegistry(false, exclusionsFeatureService.getUserExclusions());

		// All configurators below are applied to this single instance in sequence.
		final BasicLayeredSelectionModelEditor editor = new BasicLayeredSelectionModelEditor();

		// Configurators run against the same editor in exactly this order: backup set, user
		// exclusions, profile settings, profile lock-down, default files, then the platform system
		// configurators.
		final Iterable<SelectionModelConfigurator> configurators =
				Iterables.concat(Arrays.<SelectionModelConfigurator>asList(
						new BackupSetSelectionModelConfigurator(contentSet.getBackupSetContent(), filterModel,
								treePathFactory),
						new UserGlobalModelConfigurator(userGlobalFilterRegister),
						getProfiledContentSelectionModelConfigurator(
								contentSet::getProfiledContent,
								volumes,
								contentSet),
						getProfiledContentSelectionModelConfigurator(
								contentSet::getProfiledLockDownContent,
								volumes,
								contentSet),
						defaultFilesSelectionModelConfiguratorFactory.create(Lists.newArrayList(volumes))
				),
						systemSelectionModelConfiguratorFactory.createConfigurators(volumes, contentSet.getWindowsSystemModel()));
		// issueHandler is handed to every configurator but is not null-checked here, unlike
		// volumes and contentSet.
		configurators.forEach(configurator -> configurator.configure(editor, issueHandler));

		// Returned only after every configurator has run; the factory keeps no reference to it.
		return editor;
	}

	/**
	 * Missing profile content, or content that yields no configurator, becomes
	 * SelectionModelConfigurator.NONE. The list therefore never holds a null entry.
	 */
	private SelectionModelConfigurator getProfiledContentSelectionModelConfigurator(
			final Supplier<Optional<byte[]>> contentSupplier,
			final Iterable<Volume> volumes,
			final SelectionModelEditorContentSet contentSet
	) {
		// For example, with getProfiledContent empty, flatMap is skipped and NONE is returned;
		// with bytes present but the factory returning empty, orElse also yields NONE. When
		// content is present, applyInclusions is contentSet.isDefaultSet(), so the flag is true
		// only for the default backup set, and the same flag goes to both the settings and the
		// lock-down content.
		return contentSupplier.get()
				.flatMap(content -> createProfileModelConfigurator(volumes, content, contentSet.isDefaultSet()))
				.orElse(SelectionModelConfigurator.NONE);
	}

	/**
	 * Returns whatever the injected factory returns, including empty; the caller above turns empty
	 * into NONE.
	 */
	private Optional<SelectionModelConfigurator> createProfileModelConfigurator(
			final Iterable<Volume> volumes,
			final byte[] content,
			final boolean applyInclusions
	) {
		// Uses the system model injected into this factory. The content set's Windows system model
		// goes only to the system configurators.
		return profiledContentSelectionModelConfiguratorFactory.createProfileModelConfigurator(
				volumes, systemModel, treePathFactory, content, applyInclusions);
	}
}
