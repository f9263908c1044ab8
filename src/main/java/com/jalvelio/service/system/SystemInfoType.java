package com.jalvelio.service.system;

/**
 * The sections of the system information: each is gathered by one command into its own file.
 */
public enum SystemInfoType {
    INSTALLED_SOFTWARE("Installed software", "installed_software.json"),
    ENABLED_FEATURES("Enabled features", "enabled_features.json"),
    HOT_FIXES("Hot fixes", "hot_fixes.json"),
    OS_INFO("Operating system", "os_info.json"),
    DISK_INFO("Disks", "disk_info.json"),
    SYSTEM_UPDATES("System updates", "system_updates.json"),
    /** The commands available on the host, read before the sections to pick their commands. */
    AVAILABLE_COMMANDS("Available commands", "available_commands.json"),
    /** The modules available on the host. */
    AVAILABLE_MODULES("Available modules", "available_modules.json");

    private final String taskName;
    private final String fileName;

    SystemInfoType(String taskName, String fileName) {
        this.taskName = taskName;
        this.fileName = fileName;
    }

    public String getTaskName() {
        return taskName;
    }

    public String getFileName() {
        return fileName;
    }
}
