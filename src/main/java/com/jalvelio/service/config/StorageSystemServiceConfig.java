/*
 * Registers the storage system service for the running OS, together with the settings and volume
 * filters it is built from. The Linux and macOS forms receive the shared DecoupledIOSettings bean
 * directly. The Windows form wraps those settings in a DecoupledStreamProvider and also takes a
 * VolumeFilterService. The calls inside this class to decoupledIOSettings(),
 * networkShareGroupMode() and driveTypesSetting() pass through Spring's configuration proxy, so
 * they return the container's beans rather than building new ones.
 */
package com.jalvelio.service.config;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.stream.DecoupledIOSettings;
import com.jalvelio.common.stream.DecoupledStreamProvider;
import com.jalvelio.disk.NetworkShareGroupMode;
import com.jalvelio.disk.StorageSystemService;
import com.jalvelio.disk.linux.LinuxStorageSystemService;
import com.jalvelio.disk.osx.OsxStorageSystemService;
import com.jalvelio.disk.win32.VolumeFilter;
import com.jalvelio.disk.win32.VolumeFilterService;
import com.jalvelio.disk.win32.Win32DiskApiProvider;
import com.jalvelio.disk.win32.Win32StorageSystemService;
import com.jalvelio.disk.win32.WindowsVolumeDriveTypeFilter;
import com.jalvelio.process.win32.WindowsProcessService;
import com.jalvelio.registry.win32.WindowsRegistryService;
import com.jalvelio.service.config.conditions.LinuxCondition;
import com.jalvelio.service.config.conditions.OsxCondition;
import com.jalvelio.service.config.conditions.WindowsCondition;
import com.jalvelio.service.instantdata.InstantDataDriveService;
import com.jalvelio.service.instantdata.WindowsVolumeInstantDataFilter;
import com.jalvelio.settings.StringSetting;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The storage system of each OS; on Windows also the process's Win32 disk API, which carries its own
 * condition.
 */
@Configuration
@Import(Win32DiskApiProvider.class)
public class StorageSystemServiceConfig
{
	/**
	 * Defaults to the SERVER group mode; exposed as a bean and handed to the Windows storage
	 * service.
	 */
	private static final StringSetting NETWORK_SHARE_GROUP_MODE = new StringSetting("network.share.group.mode", NetworkShareGroupMode.SERVER.toString());
	/**
	 * Drive types setting with an empty default, read per setting store by the Windows drive type
	 * filter.
	 */
	private static final StringSetting DRIVE_TYPES_ALLOWED = new StringSetting("drive.types.allowed", "");

	@Autowired
	private StringResource strRes;

	/**
	 * One settings object shared by every OS form: decoupled streaming enabled, without buffering.
	 */
	@Bean
	public DecoupledIOSettings decoupledIOSettings()
	{
		return new DecoupledIOSettings()
		{
			@Override
			public boolean useBuffer() {return false;}

			@Override
			public boolean isEnabled() {return true;}

			@Override
			public long getSizeThreshold() {
				// Threshold in bytes: 3 * 1024 * 1024 = 3,145,728, that is 3 MiB.
				return 3 * 1024 * 1024;
			}
		};
	}

	@Bean
	public StringSetting networkShareGroupMode()
	{
		return NETWORK_SHARE_GROUP_MODE;
	}

	@Bean
	public StringSetting driveTypesSetting() { return DRIVE_TYPES_ALLOWED; }

	/**
	 * Returns a lambda, so both filters are built anew on each call for the given setting store
	 * rather than once at startup. The process and registry services come from other Windows-only
	 * beans.
	 */
	@Bean
	@Conditional(WindowsCondition.class)
	VolumeFilterService windowsVolumeFilterService(
			final WindowsProcessService processService,
			final WindowsRegistryService registryService)
	{
		return settingStore ->
		{
			final WindowsVolumeDriveTypeFilter volumeDriveTypeFilter =
					new WindowsVolumeDriveTypeFilter(driveTypesSetting(), settingStore);

			final WindowsVolumeInstantDataFilter volumeInstantDataFilter =
					new WindowsVolumeInstantDataFilter(
							new InstantDataDriveService(processService, registryService, strRes), strRes);

			// Combines the two filters, in this order, into one VolumeFilter.
			return VolumeFilter.chain(volumeDriveTypeFilter, volumeInstantDataFilter);
		};
	}

	@Bean
	@Conditional(WindowsCondition.class)
	public StorageSystemService windowsStorageSystemService(
			VolumeFilterService volumeFilterService)
	{
		// The stream provider is created here and is not a bean of its own, so this service holds
		// its own instance.
		return new Win32StorageSystemService(
				strRes, networkShareGroupMode(), volumeFilterService,
				new DecoupledStreamProvider(decoupledIOSettings(), strRes));
	}

    /**
     * The Linux and macOS forms take the IO settings as a parameter and get no volume filter
     * service.
     */
    @Bean
    @Conditional(LinuxCondition.class)
    public StorageSystemService linuxStorageSystemService(DecoupledIOSettings decoupledIOSettings)
    {
        return new LinuxStorageSystemService(strRes, decoupledIOSettings);
    }

	@Bean
	@Conditional(OsxCondition.class)
	public StorageSystemService osxStorageSystemService(DecoupledIOSettings decoupledIOSettings)
	{
		return new OsxStorageSystemService(strRes, decoupledIOSettings);
	}
}
