/*
 * Registers a CbtSupplierService as one of two Spring components, chosen by WindowsCondition or
 * NotWindowsCondition. On the non-Windows side, the component itself implements CbtFeature and
 * always reports CBT disabled. On the Windows side, the supplier is built from a settings bean
 * whose object also implements CbtFeature. Callers must first pass a BackupConfiguration to
 * setConfiguration; the settings object keeps it and later consults it to decide backup support. A
 * static factory bean builds per-volume trackers backed by VssTracker.
 */
package com.jalvelio.agentservice.cbt;

import com.jalvelio.backup.CbtSupplierService;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.TreePath;
import com.jalvelio.common.TreePathFactory;
import com.jalvelio.config.NotWindowsCondition;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.dto.cbt.VssCbtSettingsModel;
import com.jalvelio.service.cbtvss.VssCbtFeatureService;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.CbtItemExclusionsSetting;
import com.jalvelio.shared.settings.CbtTestErrorOnItemsSetting;
import com.jalvelio.shared.settings.VssEnabledSetting;
import com.jalvelio.vss.SnapshotServicesFacade;
import com.google.common.base.Preconditions;
import com.talrotro.vsstracker.VssTracker;

import java.nio.file.Path;
import java.util.BitSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

public class CbtFeatureService
{
	/**
	 * Joins the supplier's Settings with CbtFeature so one bean can both configure the supplier
	 * and receive the backup configuration.
	 */
	interface CbtBackupSettings
		extends CbtSupplierService.Settings, CbtFeature
	{
	}

	@Component
	@Conditional(NotWindowsCondition.class)
	static class ForNonWindows
		extends CbtSupplierService
		implements CbtFeature
	{
		@Override
		public EffectiveConfiguration setConfiguration(BackupConfiguration configuration)
		{
			// A fixed answer: disabled for backup with a zero size threshold, whatever
			// configuration is passed.
			return new EffectiveConfiguration()
			{
				@Override
				public boolean isEnabledForBackup()
				{
					return false;
				}

				@Override
				public long minimumSizeThresholdInBytes()
				{
					return 0;
				}
			};
		}
	}

	@Component
	@Conditional(WindowsCondition.class)
	static class ForWindows
		extends CbtSupplierService
	{
		@Autowired
		public ForWindows(
				StringResource stringResource,
				Settings settings,
				Tracker.Factory trackerFactory,
				SnapshotServicesFacade.Factory snapshotServiceFacadeFactory)
		{
			super(stringResource, settings, trackerFactory, snapshotServiceFacadeFactory);
		}

		@Bean
		static CbtBackupSettings makeSettings(VssCbtFeatureService vssCbtFeatureService,
			SettingStore settingStore,
			VssEnabledSetting vssEnabledSetting,
			CbtItemExclusionsSetting cbtItemExclusionsSetting,
			CbtTestErrorOnItemsSetting cbtTestErrorOnItemsSetting)
		{
			return new CbtBackupSettings()
			{
				// Holds the last configuration passed to setConfiguration. It is null before the
				// first call, and until then getBackupSupport fails with NullPointerException via
				// checkNotNull.
				BackupConfiguration configuration = null;
				TreePathFactory treePathFactory = new TreePathFactory(false);

				public boolean cbtEnabled()
				{
					// Short-circuits in order: the VSS setting, then the feature service's support
					// check, then its enabled flag in the setting store. Later checks are skipped
					// once one is false.
					return vssEnabledSetting.getValue(settingStore)
							&& vssCbtFeatureService.isSupported()
							&& vssCbtFeatureService.isEnabled(settingStore);
				}

				public long minimumSizeThresholdInBytes()
				{
					return vssCbtSettingsModel().getFileSizeThreshold();
				}

				@Override
				public BackupSupport getBackupSupport()
				{
					// Full-snapshot is checked first, so a configuration that is both
					// full-snapshot and local-copy reports the reason FullSnapshot.
					if (getConfiguration().isFullSnapshotBackup())
					{
						return BackupSupport.unsupported("FullSnapshot");
					}
					if (getConfiguration().isLocalCopyBackup())
					{
						return BackupSupport.unsupported("LocalCopy");
					}
					return BackupSupport.supported();
				}

				@Override
				public EffectiveConfiguration setConfiguration(BackupConfiguration configuration)
				{
					this.configuration = configuration;
					// The returned view evaluates lazily: each call rereads settings and the
					// stored configuration field. A later setConfiguration call therefore also
					// changes what an earlier view reports.
					return new EffectiveConfiguration()
					{
						@Override
						public boolean isEnabledForBackup()
						{
							return cbtEnabled()
									&& getBackupSupport().isSupported();
						}

						@Override
						public long minimumSizeThresholdInBytes()
						{
							return vssCbtSettingsModel().getFileSizeThreshold();
						}
					};
				}

				@Override
				public Set<TreePath> getExcludedItems()
				{
					return cbtItemExclusionsSetting.getItems(settingStore, treePathFactory);
				}

				@Override
				public Set<TreePath> getItemsToErrorOn()
				{
					return cbtTestErrorOnItemsSetting.getItems(settingStore, treePathFactory);
				}

				private BackupConfiguration getConfiguration()
				{
					return Preconditions.checkNotNull(configuration);
				}

				private VssCbtSettingsModel vssCbtSettingsModel()
				{
					return vssCbtFeatureService.getModel();
				}
			};
		}

		@Bean
		public static Tracker.Factory makeTrackerFactory()
		{
			// Each tracker wraps one VssTracker created for the volume and the two snapshots,
			// passed as strings; closing the tracker closes it.
			return (volumeMountPoint, previousSnapshot, currentSnapshot, blockSize) ->
			{
				VssTracker vssTracker =
						VssTracker.create(volumeMountPoint.getVolumeName(),
								previousSnapshot.toString(),
								currentSnapshot.toString(),
								blockSize,
								getVssTrackerFlags());
				return new Tracker()
				{
					@Override
					public BitSet getFileChanges(Path file, long fileSize) throws Exception
					{
						return vssTracker.getFileChanges(file, fileSize);
					}

					@Override
					public void close()
					{
						vssTracker.close();
					}
				};
			};
		}

		private static VssTracker.Flag[] getVssTrackerFlags()
		{
			Logger vssTrackerLog = LoggerFactory.getLogger(VssTracker.class);
			// Flags follow the VssTracker logger level. Trace is tested before debug, so trace
			// gets debug and trace logging, debug gets debug logging, and any other level gets
			// only extended errors.
			if (vssTrackerLog.isTraceEnabled())
			{
				return new VssTracker.Flag[] {
						VssTracker.Flag.USE_EXTENDED_ERRORS,
						VssTracker.Flag.DEBUG_LOGGING,
						VssTracker.Flag.TRACE_LOGGING };
			}
			if (vssTrackerLog.isDebugEnabled())
			{
				return new VssTracker.Flag[] {
						VssTracker.Flag.USE_EXTENDED_ERRORS,
						VssTracker.Flag.DEBUG_LOGGING };
			}
			return new VssTracker.Flag[] {
					VssTracker.Flag.USE_EXTENDED_ERRORS };
		}
	}
}
