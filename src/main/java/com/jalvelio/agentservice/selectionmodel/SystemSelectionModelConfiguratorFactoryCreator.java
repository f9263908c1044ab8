/*
 * Decides, per operating system, how the factory of platform selection model configurators is
 * assembled for a given set of data directories. Each nested Creator keeps the beans Spring
 * injects. On every create call it builds a new OS-specific factory from them and wraps it,
 * together with a BackupClientSystemModelConfigurator for the directories, in a
 * DefaultSystemSelectionModelConfiguratorFactory. The Windows creator also answers the settings
 * questions its own factory asks, by reading an account setting. The outer class has no members
 * besides these creators.
 */
package com.jalvelio.agentservice.selectionmodel;

import com.jalvelio.agentservice.account.AccountSettingsManager;
import com.jalvelio.agentservice.filtermodel.system.BackupClientSystemModelConfigurator;
import com.jalvelio.agentservice.filtermodel.system.DefaultSystemSelectionModelConfiguratorFactory;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.config.LinuxCondition;
import com.jalvelio.config.OsxCondition;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.service.selectionmodel.SpecialPathResolverProvider;
import com.jalvelio.service.selectionmodel.SystemSelectionModelConfiguratorFactory;
import com.jalvelio.service.selectionmodel.linux.LinuxSystemSelectionModelConfiguratorFactory;
import com.jalvelio.service.selectionmodel.osx.BaseSystemExclusions;
import com.jalvelio.service.selectionmodel.osx.OsxSystemSelectionModelConfiguratorFactory;
import com.jalvelio.service.selectionmodel.osx.TimeMachineUserExclusions;
import com.jalvelio.service.selectionmodel.WindowsSpecialStringResolverProvider;
import com.jalvelio.service.selectionmodel.WindowsSystemModelConfigurator;
import com.jalvelio.service.selectionmodel.WindowsSystemSelectionModelConfiguratorFactory;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.DedupChunkStoreExcludedSetting;
import com.jalvelio.shared.settings.LinuxIncludeFilesystemTypesSetting;

import java.util.Set;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * Holds one Creator per OS. Each is registered only when its OS condition matches.
 */
public class SystemSelectionModelConfiguratorFactoryCreator {
	/**
	 * Active only under OsxCondition; its five injected collaborators exist solely to be passed to
	 * the macOS factory in create.
	 */
	@Component
	@Conditional(OsxCondition.class)
	static class ForMac implements SystemSelectionModelConfiguratorFactory.Creator {
		private final TreePathFactory treePathFactory;
		private final StringResource stringResource;
		private final BaseSystemExclusions.Settings baseSystemExclusionsSettings;
		/**
		 * Passed to the macOS factory along with the base system exclusions settings; this class
		 * never calls it itself.
		 */
		private final BaseSystemExclusions.UserEnumerator userEnumerator;
		private final TimeMachineUserExclusions.Settings timeMachineUserExclusionsSettings;

		/**
		 * Spring calls this constructor to supply the collaborators; each argument is stored
		 * unchanged.
		 */
		ForMac(
				final TreePathFactory treePathFactory,
				final StringResource stringResource,
				final BaseSystemExclusions.Settings baseSystemExclusionsSettings,
				final BaseSystemExclusions.UserEnumerator userEnumerator,
				final TimeMachineUserExclusions.Settings timeMachineUserExclusionsSettings
		) {
			this.treePathFactory = treePathFactory;
			this.stringResource = stringResource;
			this.baseSystemExclusionsSettings = baseSystemExclusionsSettings;
			this.userEnumerator = userEnumerator;
			this.timeMachineUserExclusionsSettings = timeMachineUserExclusionsSettings;
		}

		/**
		 * Each call returns a new factory; only the injected collaborators are shared between the
		 * factories it hands out.
		 */
		@Override
		public SystemSelectionModelConfiguratorFactory create(final Set<TreePath> dataDirectories) {
			// Combines the macOS system factory with a BackupClientSystemModelConfigurator for the
			// given data directories.
			return new DefaultSystemSelectionModelConfiguratorFactory(
					new OsxSystemSelectionModelConfiguratorFactory(
							treePathFactory,
							stringResource,
							baseSystemExclusionsSettings,
							userEnumerator,
							timeMachineUserExclusionsSettings
					),
					new BackupClientSystemModelConfigurator(dataDirectories)
			);
		}
	}

	/**
	 * Active only under LinuxCondition; unlike the other two creators, it needs another
	 * SystemSelectionModelConfiguratorFactory bean to be present.
	 */
	@Component
	@Conditional(LinuxCondition.class)
	static class ForLinux implements SystemSelectionModelConfiguratorFactory.Creator {
		/**
		 * The same injected instance is reused on every create call. It is merged with a freshly
		 * built Linux factory through SystemSelectionModelConfiguratorFactory.from.
		 */
		private final SystemSelectionModelConfiguratorFactory linuxFsrSelectionModelConfiguratorFactory;
		private final TreePathFactory treePathFactory;
		/**
		 * Injected directly here, whereas the Windows creator takes its setting store from
		 * AccountSettingsManager.
		 */
		private final SettingStore settingStore;
		private final LinuxIncludeFilesystemTypesSetting linuxIncludeFilesystemTypesSetting;

		ForLinux(
				final SystemSelectionModelConfiguratorFactory linuxFsrSelectionModelConfiguratorFactory,
				final TreePathFactory treePathFactory,
				final SettingStore settingStore,
				final LinuxIncludeFilesystemTypesSetting linuxIncludeFilesystemTypesSetting
		) {
			this.linuxFsrSelectionModelConfiguratorFactory = linuxFsrSelectionModelConfiguratorFactory;
			this.treePathFactory = treePathFactory;
			this.settingStore = settingStore;
			this.linuxIncludeFilesystemTypesSetting = linuxIncludeFilesystemTypesSetting;
		}

		@Override
		public SystemSelectionModelConfiguratorFactory create(final Set<TreePath> dataDirectories) {
			// A new Linux factory is built on each call, from the setting store and filesystem
			// types setting held here.
			final LinuxSystemSelectionModelConfiguratorFactory systemSelectionModelConfiguratorFactory =
					new LinuxSystemSelectionModelConfiguratorFactory(
							treePathFactory,
							settingStore,
							linuxIncludeFilesystemTypesSetting
					);
			// The freshly built Linux factory is passed to from first and the shared injected one
			// second; the combined factory is then paired with the data directory configurator.
			return new DefaultSystemSelectionModelConfiguratorFactory(
					SystemSelectionModelConfiguratorFactory.from(
							systemSelectionModelConfiguratorFactory,
							linuxFsrSelectionModelConfiguratorFactory
					),
					new BackupClientSystemModelConfigurator(dataDirectories)
			);
		}
	}

	/**
	 * Also serves as the SettingsFacade for the Windows factory. create() passes this, so the
	 * factory reads the dedup chunk store setting through
	 * isSystemVolumeInfoDedupChunkstoreExcluded.
	 */
	@Component
	@Conditional(WindowsCondition.class)
	static class ForWindows
			implements SystemSelectionModelConfiguratorFactory.Creator, WindowsSystemModelConfigurator.SettingsFacade {
		/**
		 * Used twice in create: once by the special string resolver provider and once by the
		 * Windows factory itself.
		 */
		private final StringResource stringResource;
		private final TreePathFactory treePathFactory;
		/**
		 * Not used directly; create wraps it in a new WindowsSpecialStringResolverProvider on each
		 * call.
		 */
		private final SpecialPathResolverProvider specialPathResolverProvider;
		private final DedupChunkStoreExcludedSetting dedupChunkStoreExcludedSetting;
		/**
		 * Held for the creator's lifetime and used only by
		 * isSystemVolumeInfoDedupChunkstoreExcluded.
		 */
		private final SettingStore settingStore;

		/**
		 * The AccountSettingsManager is used only within this constructor and not kept as a field.
		 */
		ForWindows(
				final StringResource stringResource,
				final TreePathFactory treePathFactory,
				final SpecialPathResolverProvider specialPathResolverProvider,
				final DedupChunkStoreExcludedSetting dedupChunkStoreExcludedSetting,
				final AccountSettingsManager accountSettingsManager
		) {
			this.stringResource = stringResource;
			this.treePathFactory = treePathFactory;
			this.specialPathResolverProvider = specialPathResolverProvider;
			this.dedupChunkStoreExcludedSetting = dedupChunkStoreExcludedSetting;
			// The account's setting store is fetched once at construction and reused for every
			// read.
			this.settingStore = accountSettingsManager.getSettingStore();
		}

		/**
		 * The resolver provider and the Windows factory get the same tree path factory and string
		 * resource, and every factory returned shares this one creator instance as its settings
		 * source.
		 */
		@Override
		public SystemSelectionModelConfiguratorFactory create(final Set<TreePath> dataDirectories) {
			// On every platform, the data directories go to BackupClientSystemModelConfigurator.
			// Only the OS-specific factory differs.
			return new DefaultSystemSelectionModelConfiguratorFactory(
					new WindowsSystemSelectionModelConfiguratorFactory(
							treePathFactory,
							new WindowsSpecialStringResolverProvider(
									specialPathResolverProvider,
									treePathFactory,
									stringResource
							),
							stringResource,
							this
					),
					new BackupClientSystemModelConfigurator(dataDirectories)
			);
		}

		/**
		 * Reads the setting on each call rather than caching it.
		 */
		public boolean isSystemVolumeInfoDedupChunkstoreExcluded() {
			// Reads from the store captured in the constructor, so the AccountSettingsManager is
			// not consulted again on later calls.
			return dedupChunkStoreExcludedSetting.getValue(settingStore);
		}
	}
}
