/*
 * Picks the VolumeShadowCopyService for the running OS. On Windows it tries the Win32 service and
 * falls back to the disabled one when that reports no support. Linux and macOS always get the
 * disabled service. The Windows snapshot factory bean is derived from whichever Windows service
 * was registered, so it follows the outcome of that support check.
 */
package com.jalvelio.service.config;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.config.ConfigPath;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.service.config.conditions.LinuxCondition;
import com.jalvelio.service.config.conditions.OsxCondition;
import com.jalvelio.service.config.conditions.WindowsCondition;
import com.jalvelio.service.vss.VssFeatureConfig;
import com.jalvelio.vss.DisabledVolumeShadowCopyService;
import com.jalvelio.vss.SnapshotServicesFacade;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.model.VssTreeModelFactory;
import com.jalvelio.vss.snapshot.FileVssSnapshotRegistry;
import com.jalvelio.vss.snapshot.VssSnapshotRegistry;
import com.jalvelio.vss.win32.VssVolumeProviderSupplier;
import com.jalvelio.vss.win32.Win32VolumeShadowCopyService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The shadow copy service of each OS; on Windows also what its Win32 form is built from: the VSS
 * provider of each volume (VssFeatureConfig) and the record of persistent snapshot sets.
 */
@Configuration
@Import(VssFeatureConfig.class)
public class VolumeShadowCopyServiceConfig
{
	/**
	 * Not a bean method, so each call creates a new DisabledVolumeShadowCopyService that the
	 * container does not track on its own.
	 */
	private DisabledVolumeShadowCopyService disabledVolumeShadowCopyService()
	{
		return new DisabledVolumeShadowCopyService();
	}

	@Bean
	@Conditional(WindowsCondition.class)
	public VolumeShadowCopyService windowsVolumeShadowCopyService(
			VssVolumeProviderSupplier vssVolumeProviderSupplier, VssTreeModelFactory vssTreeModelFactory,
			VssSnapshotRegistry vssSnapshotRegistry, ThreadControl threadControl, StringResource strRes)
	{
		Win32VolumeShadowCopyService service = new Win32VolumeShadowCopyService(vssVolumeProviderSupplier,
				vssTreeModelFactory, vssSnapshotRegistry, threadControl, strRes);
		// Support is checked once, when the bean is created. If it fails, the built service is
		// dropped and the disabled one is registered under this bean instead.
		if (!service.isSupported())
			return disabledVolumeShadowCopyService();

		return service;
	}

	@Bean
	@Conditional(WindowsCondition.class)
	public VssSnapshotRegistry vssSnapshotRegistry(ConfigPath configPath)
	{
		// Snapshot sets are recorded in a properties file resolved against the configuration path.
		return new FileVssSnapshotRegistry(configPath.resolve("VssSnapshots.properties"));
	}

	/**
	 * The Win32 service also looks up and removes shadow copies outside a backup set; the disabled
	 * fallback has none.
	 */
	@Bean
	@Conditional(WindowsCondition.class)
	public SnapshotServicesFacade.Factory windowsSnapshotServicesFactory(
			VolumeShadowCopyService windowsVolumeShadowCopyService)
	{
		// The check uses the runtime type of the registered bean, so a Windows host without shadow
		// copy support gets Factory.NA.
		return windowsVolumeShadowCopyService instanceof SnapshotServicesFacade.Factory
				? (SnapshotServicesFacade.Factory) windowsVolumeShadowCopyService
				: SnapshotServicesFacade.Factory.NA;
	}

	@Bean
	@Conditional(LinuxCondition.class)
	public VolumeShadowCopyService linuxVolumeShadowCopyService() { return disabledVolumeShadowCopyService(); }

	@Bean
	@Conditional(OsxCondition.class)
	public VolumeShadowCopyService osxVolumeShadowCopyService() {return disabledVolumeShadowCopyService(); }
}
