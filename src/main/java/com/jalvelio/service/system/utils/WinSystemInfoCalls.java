package com.jalvelio.service.system.utils;

import java.util.List;
import java.util.Optional;

/**
 * The PowerShell command of each system information section, chosen from the commands and modules
 * the host offers; empty where the host offers none that fits.
 */
public final class WinSystemInfoCalls {
    private static final String UNINSTALL_KEYS = "HKLM:\\Software\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\*, "
            + "HKLM:\\Software\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\Uninstall\\*";

    private WinSystemInfoCalls() {
    }

    public static Optional<String> installedApplications(List<String> commands) {
        return when(commands.contains("Get-ItemProperty"), "Get-ItemProperty " + UNINSTALL_KEYS
                + " | Where-Object { $_.DisplayName } | Select-Object DisplayName, DisplayVersion, Publisher, InstallDate");
    }

    /**
     * Server roles and features where ServerManager is there, else the optional features of DISM.
     */
    public static Optional<String> enabledFeatures(List<String> commands, List<String> modules) {
        if (modules.contains("ServerManager") && commands.contains("Get-WindowsFeature")) {
            return Optional.of("Get-WindowsFeature | Where-Object { $_.Installed } | Select-Object Name, DisplayName");
        }
        return when(commands.contains("Get-WindowsOptionalFeature"),
                "Get-WindowsOptionalFeature -Online | Where-Object { $_.State -eq 'Enabled' } | Select-Object FeatureName");
    }

    public static Optional<String> hotFixes(List<String> commands) {
        return when(commands.contains("Get-HotFix"), "Get-HotFix | Select-Object HotFixID, Description, InstalledOn");
    }

    public static Optional<String> osInfo(List<String> commands) {
        return wmi(commands, "Win32_OperatingSystem", "Caption, Version, BuildNumber, OSArchitecture, ServicePackMajorVersion");
    }

    public static Optional<String> diskInfo(List<String> commands) {
        return wmi(commands, "Win32_LogicalDisk", "DeviceID, DriveType, FileSystem, VolumeName, Size, FreeSpace");
    }

    /**
     * The update history of Windows Update, through its COM interface, which every version has.
     */
    public static String updates() {
        return "$searcher = (New-Object -ComObject Microsoft.Update.Session).CreateUpdateSearcher(); "
                + "$searcher.QueryHistory(0, $searcher.GetTotalHistoryCount()) | Select-Object Title, Date, ResultCode";
    }

    /**
     * CIM where the host has it, else the older WMI command.
     */
    private static Optional<String> wmi(List<String> commands, String wmiClass, String properties) {
        if (commands.contains("Get-CimInstance")) {
            return Optional.of("Get-CimInstance " + wmiClass + " | Select-Object " + properties);
        }
        return when(commands.contains("Get-WmiObject"), "Get-WmiObject " + wmiClass + " | Select-Object " + properties);
    }

    private static Optional<String> when(boolean available, String command) {
        return available ? Optional.of(command) : Optional.empty();
    }
}
