package com.jalvelio.service.config;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.service.config.conditions.LinuxCondition;
import com.jalvelio.service.config.conditions.OsxCondition;
import com.jalvelio.service.config.conditions.WindowsCondition;
import com.jalvelio.vss.DisabledVolumeShadowCopyService;
import com.jalvelio.vss.VolumeShadowCopyService;
import com.jalvelio.vss.model.VssTreeModelFactory;
import com.jalvelio.vss.snapshot.VssSnapshotRegistry;
import com.jalvelio.vss.win32.VssVolumeProviderSupplier;
import com.jalvelio.vss.win32.Win32VolumeShadowCopyService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
public class VolumeShadowCopyServiceConfig
{
	/**
	 * A plain private method, not a bean, so each call returns a new instance.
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
		// When the Win32 service reports no support, Windows falls back to the disabled service
		// rather than registering the unsupported one.
		if (!service.isSupported())
			return disabledVolumeShadowCopyService();

		return service;
	}

	/**
	 * Linux and macOS always get the disabled service.
	 */
	@Bean
	@Conditional(LinuxCondition.class)
	public VolumeShadowCopyService linuxVolumeShadowCopyService() { return disabledVolumeShadowCopyService(); }

	@Bean
	@Conditional(OsxCondition.class)
	public VolumeShadowCopyService osxVolumeShadowCopyService() {return disabledVolumeShadowCopyService(); }
}
