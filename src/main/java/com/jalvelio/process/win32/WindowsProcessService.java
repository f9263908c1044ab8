/*
 * Finds the executable path of a running Windows process through the Kernel32 and Psapi instances
 * given to the constructor. getProcessPath opens the process for query and memory-read access,
 * asks for the file name of its main module and then closes the handle.
 */
package com.jalvelio.process.win32;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Psapi;
import com.sun.jna.platform.win32.WinNT;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks up running Windows processes.
 */
public class WindowsProcessService {
    private static final Logger LOGGER = LoggerFactory.getLogger(WindowsProcessService.class);
    /**
     * Buffer size in chars, the longest extended-length path Windows allows; the whole array's
     * length is passed as the limit.
     */
    private static final int MAX_PATH_LENGTH = 32767;

    private final Kernel32 kernel32;
    private final Psapi psapi;

    public WindowsProcessService(Kernel32 kernel32, Psapi psapi) {
        this.kernel32 = kernel32;
        this.psapi = psapi;
    }

    /**
     * The full path of the executable of the given process; empty when the process does not run or
     * cannot be opened.
     */
    public Optional<String> getProcessPath(int processId) {
        WinNT.HANDLE process = kernel32.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION | WinNT.PROCESS_VM_READ, false, processId);
        // OpenProcess gives null on failure; GetLastError is read straight away so the logged code
        // belongs to that call.
        if (process == null) {
            LOGGER.debug("Could not open process {}: error {}", processId, kernel32.GetLastError());
            return Optional.empty();
        }
        try {
            char[] path = new char[MAX_PATH_LENGTH];
            // A null module handle asks for the executable itself; a return of 0 means failure,
            // which gives empty.
            int length = psapi.GetModuleFileNameExW(process, null, path, path.length);
            return length > 0 ? Optional.of(Native.toString(path)) : Optional.empty();
        } finally {
            kernel32.CloseHandle(process);
        }
    }
}
