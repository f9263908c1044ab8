/*
 * Spring configuration that registers one HostInfoService bean, chosen by the running operating
 * system through the JNA-based conditions. Windows gets the Win32 implementation and Linux its
 * own, while macOS gets the minimal one.
 */
package com.jalvelio.service.config;

import com.jalvelio.host.HostInfoService;
import com.jalvelio.host.MinimalHostInfoService;
import com.jalvelio.host.linux.LinuxHostInfoService;
import com.jalvelio.host.win32.Win32HostInfoService;
import com.jalvelio.service.config.conditions.LinuxCondition;
import com.jalvelio.service.config.conditions.OsxCondition;
import com.jalvelio.service.config.conditions.WindowsCondition;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HostInfoServiceConfig
{
	@Bean
	@Conditional(WindowsCondition.class)
	public HostInfoService windowsHostInfoService() { return new Win32HostInfoService(); }

	@Bean
	@Conditional(LinuxCondition.class)
	public HostInfoService linuxHostInfoService() {
		return new LinuxHostInfoService();
	}

	/**
	 * macOS has no dedicated host info service here, so it uses the minimal implementation.
	 */
	@Bean
	@Conditional(OsxCondition.class)
	public HostInfoService osxHostInfoService() {
		return new MinimalHostInfoService();
	}
}
