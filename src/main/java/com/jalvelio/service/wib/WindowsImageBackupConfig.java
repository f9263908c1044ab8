/*
 * Spring configuration, active only when WindowsCondition matches, that wires Windows image backup
 * and also pulls in FsrFeatureConfig. It exposes three settings as beans and creates the wbadmin
 * shell service. It then builds WindowsImageBackupService from file, registry, thread, system and
 * FSR feature services together with those settings.
 */
package com.jalvelio.service.wib;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileServices;
import com.jalvelio.common.system.SystemService;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.registry.win32.WindowsRegistryService;
import com.jalvelio.service.config.conditions.WindowsCondition;
import com.jalvelio.service.fsr.FsrFeatureConfig;
import com.jalvelio.service.fsr.FsrFeatureService;
import com.jalvelio.settings.BooleanSetting;
import com.jalvelio.settings.StringSetting;
import com.jalvelio.wib.WbadminShellService;
import com.jalvelio.wib.WindowsImageBackupService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Conditional(WindowsCondition.class)
@Import(FsrFeatureConfig.class)
public class WindowsImageBackupConfig
{

    /**
     * Both flags default to false and the dump target to the empty string. These static instances
     * are exactly what the bean methods return, so code reading a constant and code injected with
     * the bean get the same object.
     */
    public static final BooleanSetting ALL_CRITICAL_ENABLED = new BooleanSetting("wib.all.critical", false);
    public static final BooleanSetting DUMP_CLEANUP_ENABLED = new BooleanSetting("wib.dump.cleanup", false);
    public static final StringSetting DUMP_TARGET_PATH = new StringSetting("wib.dump.target", "");

    /**
     * Injected into a field rather than taken as a method parameter, and used only when building
     * the image backup service.
     */
    @Autowired
    private SystemService systemService;

    /**
     * Two BooleanSetting beans exist, so injecting by type alone is ambiguous. Consumers must pick
     * one by bean name, which defaults to the method name, for example allCriticalEnabled.
     */
    @Bean
    public BooleanSetting allCriticalEnabled()
    {
        return ALL_CRITICAL_ENABLED;
    }

    @Bean
    public BooleanSetting dumpCleanupEnabled()
    {
        return DUMP_CLEANUP_ENABLED;
    }

    @Bean
    public StringSetting dumpTargetPath()
    {
        return DUMP_TARGET_PATH;
    }

    @Bean
    public WbadminShellService wbadminShellService(final StringResource strRes)
    {
        return new WbadminShellService(strRes);
    }

    @Bean
    public WindowsImageBackupService windowsImageBackupService(final FileServices fileServices,
                                                               final WindowsRegistryService windowsRegistryService,
                                                               final ThreadControl threadControl,
                                                               final WbadminShellService wbadminShellService,
                                                               final FsrFeatureService fsrFeatureService)
    {
        // Calls the setting methods directly, and these return the static constants in any case.
        // The FSR check is passed as a method reference, so its enabled state is read each time
        // the backup service calls it, not captured once at wiring time.
        return new WindowsImageBackupService(fileServices, windowsRegistryService, threadControl, systemService, wbadminShellService, allCriticalEnabled(), dumpCleanupEnabled(), dumpTargetPath(), fsrFeatureService::isEnabled);
    }

}
