/*
 * Builds a new SystemInfoService on each request from seven collaborators that Spring injects
 * once, and registers itself only where WindowsCondition holds. Every service it creates gets the
 * same collaborator instances, so they are shared between gatherings while each service is new.
 */
package com.jalvelio.service.system;

import com.jalvelio.common.ApplicationStoragePath;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.file.FileService;
import com.jalvelio.common.shell.ShellFactory;
import com.jalvelio.config.WindowsCondition;
import com.jalvelio.service.script.Powershell;
import com.jalvelio.settings.SettingStore;
import com.jalvelio.shared.settings.BackupSystemInfoTimeoutSetting;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * Creates a system information service for each gathering; closing it removes its output files.
 */
@Component
@Conditional(WindowsCondition.class)
public class SystemInfoServiceFactory {
    private final ApplicationStoragePath applicationStoragePath;
    private final FileService fileService;
    private final StringResource strRes;
    private final Powershell powershell;
    private final ShellFactory shellFactory;
    private final BackupSystemInfoTimeoutSetting backupSystemInfoTimeoutSetting;
    private final SettingStore settingStore;

    /**
     * Spring supplies all seven collaborators through this constructor; the factory stores them
     * and does nothing else until create is called.
     */
    @Autowired
    public SystemInfoServiceFactory(ApplicationStoragePath applicationStoragePath, FileService fileService,
            StringResource strRes, Powershell powershell, ShellFactory shellFactory,
            BackupSystemInfoTimeoutSetting backupSystemInfoTimeoutSetting, SettingStore settingStore) {
        this.applicationStoragePath = applicationStoragePath;
        this.fileService = fileService;
        this.strRes = strRes;
        this.powershell = powershell;
        this.shellFactory = shellFactory;
        this.backupSystemInfoTimeoutSetting = backupSystemInfoTimeoutSetting;
        this.settingStore = settingStore;
    }

    /**
     * Each call returns a fresh service, and the factory keeps no reference to it, so closing it
     * is up to the caller. The arguments must stay in the order the SystemInfoService constructor
     * declares them.
     */
    public SystemInfoService create() {
        return new SystemInfoService(applicationStoragePath, fileService, strRes, powershell, shellFactory,
                backupSystemInfoTimeoutSetting, settingStore);
    }
}
