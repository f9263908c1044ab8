/*
 * Reports task events through the Win32 event log API. Two factories build the service, taking the
 * messages DLL from the working directory or from a given folder. Each logEvent call then rewrites
 * the source's registry values, opens a source handle, and reports the event with its category and
 * id but no strings or data. The handle is deregistered in a finally block. Failures of the native
 * calls are logged with the last error code in hex rather than thrown.
 */
package com.jalvelio.messages.eventlog;

import com.jalvelio.messages.TaskCategoryId;
import com.jalvelio.messages.TaskEventId;
import com.jalvelio.messages.TaskLevelId;
import com.jalvelio.registry.win32.WindowsRegistryRoot;
import com.jalvelio.registry.win32.WindowsRegistryService;
import com.google.common.escape.CharEscaper;
import com.google.common.xml.XmlEscapers;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

import java.io.File;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes task events to the Windows event log, registering the event source in the registry first.
 */
public class WindowsEventLogService {

    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsEventLogService.class);
    private final WindowsRegistryService registryService;
    private final String applicationName;
    private final String providerName;
    private final int categoryCount;
    private final String categoryMessageFile;
    private final String eventMessageFile;
    private final Advapi32 advapi32;
    private final Kernel32 KERNEL_32;

    public static WindowsEventLogService create(
            WindowsRegistryService registryService,
            String applicationName,
            String providerName,
            Advapi32 advapi32,
            Kernel32 kernel32
    ) {
        // The path is read from user.dir at call time, so a working directory of C:\app gives
        // C:\app\messages.dll. The same file serves as both the event and the category message
        // file.
        String messagesFile = System.getProperty("user.dir") + File.separatorChar + "messages.dll";
        // The cast throws ClassCastException if the returned escaper is not a CharEscaper. Once
        // escaped, a name like A&B becomes A&amp;B, and that is the subkey name used under
        // EventLog.
        CharEscaper xmlContentEscaper = (CharEscaper) XmlEscapers.xmlContentEscaper();
        // The category count is the number of TaskCategoryId constants, later written as
        // CategoryCount.
        return new WindowsEventLogService(
                registryService,
                xmlContentEscaper.escape(applicationName),
                providerName, TaskCategoryId.values().length,
                messagesFile,
                messagesFile,
                advapi32,
                kernel32
        );
    }

    /**
     * As above, with the messages file taken from the given folder, e.g. the installation's
     * library folder, instead of the working directory.
     */
    public static WindowsEventLogService create(
            WindowsRegistryService registryService,
            String applicationName,
            String providerName,
            Advapi32 advapi32,
            Kernel32 kernel32,
            Path libraryDir
    ) {
        // resolve appends the file name to the folder, so a folder lib gives lib\messages.dll on
        // Windows.
        String messagesFile = libraryDir.resolve("messages.dll").toString();
        CharEscaper xmlContentEscaper = (CharEscaper) XmlEscapers.xmlContentEscaper();
        return new WindowsEventLogService(
                registryService,
                xmlContentEscaper.escape(applicationName),
                providerName, TaskCategoryId.values().length,
                messagesFile,
                messagesFile,
                advapi32,
                kernel32
        );
    }

    /**
     * The constructor stores its arguments as given and, unlike the factories, does not escape
     * applicationName.
     */
    WindowsEventLogService(
            WindowsRegistryService registryService,
            String applicationName,
            String providerName,
            int categoryCount,
            String categoryMessageFile,
            String eventMessageFile,
            Advapi32 advapiInst,
            Kernel32 kernel32
    ) {
        this.registryService = registryService;
        this.applicationName = applicationName;
        this.providerName = providerName;
        this.categoryCount = categoryCount;
        this.categoryMessageFile = categoryMessageFile;
        this.eventMessageFile = eventMessageFile;
        this.advapi32 = advapiInst;
        this.KERNEL_32 = kernel32;
    }

    /**
     * Every call repeats the registry setup and opens and closes its own handle, so no handle
     * outlives the call. If registration fails, the event is dropped after the error is logged.
     */
    public void logEvent(TaskLevelId level, TaskEventId eventId) {
        defineEventSource();
        WinNT.HANDLE evLogHandle = registerEventSource();
        if (evLogHandle == null) {
            return;
        }
        try {
            int eventType = mapToEventType(level);
            // No user SID, zero strings and zero raw data bytes are passed, so the event carries
            // only its type, category and id.
            boolean eventSuccess = advapi32.ReportEvent(
                    evLogHandle,
                    eventType,
                    eventId.getCategory().getId(),
                    eventId.getId(),
                    null,
                    0,
                    0,
                    null,
                    null);
            if (!eventSuccess) {
                int error = KERNEL_32.GetLastError();
                LOGGER.error("Could not report event '{}' (0x{})", eventId, Integer.toHexString(error));
            }
        } finally {
            close(evLogHandle);
        }
    }

    /**
     * Any level other than ERROR, INFO and WARNING maps to EVENTLOG_SUCCESS, which is 0.
     */
    private int mapToEventType(TaskLevelId level) {
        switch (level) {
            case ERROR:
                return WinNT.EVENTLOG_ERROR_TYPE;
            case INFO:
                return WinNT.EVENTLOG_INFORMATION_TYPE;
            case WARNING:
                return WinNT.EVENTLOG_WARNING_TYPE;
            default:
                return WinNT.EVENTLOG_SUCCESS;
        }
    }

    private void defineEventSource() {
        // The escaped application name becomes the log key under the EventLog service key, and the
        // provider is its subkey.
        String applicationKeyPath = "SYSTEM\\CurrentControlSet\\Services\\EventLog\\" + applicationName;
        WindowsRegistryRoot root = WindowsRegistryRoot.HKLM;
        registryService.createKey(root, applicationKeyPath, providerName);
        String providerKeyPath = applicationKeyPath + "\\" + providerName;
        // The three flags are distinct bits (1, 2 and 4), so their sum equals their OR, which is
        // 7.
        int typesSupported = WinNT.EVENTLOG_ERROR_TYPE
                + WinNT.EVENTLOG_WARNING_TYPE
                + WinNT.EVENTLOG_INFORMATION_TYPE;
        registryService.setIntValue(root, providerKeyPath, "TypesSupported", typesSupported);
        registryService.setIntValue(root, providerKeyPath, "CategoryCount", categoryCount);
        registryService.setStringValue(root, providerKeyPath, "EventMessageFile", eventMessageFile);
        registryService.setStringValue(root, providerKeyPath, "CategoryMessageFile", categoryMessageFile);
    }

    private WinNT.HANDLE registerEventSource() {
        // A null server name targets the local machine. The source is looked up by providerName,
        // which matches the subkey written by defineEventSource.
        WinNT.HANDLE handle = advapi32.RegisterEventSource(null, providerName);
        if (handle == null) {
            int error = KERNEL_32.GetLastError();
            LOGGER.error("Could not register event source '{}' (0x{})", providerName, Integer.toHexString(error));
        }
        return handle;
    }

    /**
     * A null handle is skipped, and a failed deregistration is only logged.
     */
    private void close(WinNT.HANDLE handle) {
        if (handle == null) {
            return;
        }
        if (!advapi32.DeregisterEventSource(handle)) {
            int error = KERNEL_32.GetLastError();
            LOGGER.error("Could not deregister event source '{}' (0x{})", providerName, Integer.toHexString(error));
        }
    }

}
