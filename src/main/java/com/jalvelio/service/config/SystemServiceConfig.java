/*
 * Registers the SystemService that matches the running OS, chosen by the JNA platform conditions.
 * Windows, Linux and macOS are mutually exclusive in JNA, so at most one of the three OS beans is
 * created. A SystemLoaderService bean is also registered on every platform.
 */
package com.jalvelio.service.config;

import com.jalvelio.common.system.SystemLoaderService;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.service.config.conditions.LinuxCondition;
import com.jalvelio.service.config.conditions.OsxCondition;
import com.jalvelio.service.config.conditions.WindowsCondition;
import com.jalvelio.system.linux.LinuxSystemService;
import com.jalvelio.system.osx.OsxSystemService;
import com.jalvelio.system.win32.WindowsSystemService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SystemServiceConfig
{
	@Bean
	@Conditional(WindowsCondition.class)
	public SystemService windowsSystemService()
	{
		return new WindowsSystemService();
	}

    @Bean
    @Conditional(LinuxCondition.class)
    public SystemService linuxSystemService()
    {
        return new LinuxSystemService();
    }

	@Bean
	@Conditional(OsxCondition.class)
	public SystemService osxSystemService()
	{
		return new OsxSystemService();
	}


	/**
	 * Unconditional: every platform exposes the same SystemLoaderService.INSTANCE singleton.
	 */
	@Bean public SystemLoaderService systemLoaderService()
	{
		return SystemLoaderService.INSTANCE;
	}
}
