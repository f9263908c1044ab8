/*
 * Spring configuration that registers one PlatformInfoFactory bean for the running operating
 * system, selected by the JNA-based platform conditions. Only Windows has a platform-specific
 * factory. Linux and macOS both fall back to the minimal one.
 */
package com.jalvelio.service.config;

import com.jalvelio.platform.MinimalPlatformInfoFactory;
import com.jalvelio.platform.PlatformInfoFactory;
import com.jalvelio.platform.win32.Win32PlatformInfoFactory;
import com.jalvelio.service.config.conditions.LinuxCondition;
import com.jalvelio.service.config.conditions.OsxCondition;
import com.jalvelio.service.config.conditions.WindowsCondition;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PlatformInfoFactoryConfig {

    @Bean
    @Conditional(WindowsCondition.class)
    public PlatformInfoFactory windowsPlatformInfoService() {
        return new Win32PlatformInfoFactory();
    }

    /**
     * Linux and macOS each get their own new MinimalPlatformInfoFactory; the two conditions never
     * match together.
     */
    @Bean
    @Conditional(LinuxCondition.class)
    public PlatformInfoFactory linuxPlatformInfoService() {
        return new MinimalPlatformInfoFactory();
    }

    @Bean
    @Conditional(OsxCondition.class)
    public PlatformInfoFactory osxPlatformInfoService() {
        return new MinimalPlatformInfoFactory();
    }
}
