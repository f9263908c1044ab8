/*
 * Answers host queries on Windows. The platform check goes through JNA, CPUID goes through
 * Win32CpuId, and physical memory comes from GlobalMemoryStatusEx. Exclusion strings are checked
 * against the Windows character sets in IllegalExclusionChars. getCpuId always returns a present
 * Optional, so a failure shows up as an exception rather than as an absent value.
 */
package com.jalvelio.host.win32;

import com.jalvelio.host.CpuId;
import com.jalvelio.host.HostInfoService;
import com.jalvelio.host.IllegalExclusionChars;
import com.google.common.base.Optional;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinBase;

public class Win32HostInfoService implements HostInfoService{
    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "win32";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canProvideService() {
        return Platform.isWindows();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<CpuId> getCpuId(final int infoType) {
        // The first use of Win32CpuId runs its static block, so a missing native library surfaces
        // here as an UnsatisfiedLinkError.
        return Optional.<CpuId>of(Win32CpuId.get(infoType));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Long getTotalMemoryInBytes() {
        Kernel32 kernel32 = Kernel32.INSTANCE;
        WinBase.MEMORYSTATUSEX status = new WinBase.MEMORYSTATUSEX();
        kernel32.GlobalMemoryStatusEx(status);

        // ullTotalPhys is the total physical memory in bytes, converted from its 64-bit unsigned
        // field to a Long.
        return status.ullTotalPhys.longValue();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allCharsInFileExclusionLegal(final String exclusion) {
        return IllegalExclusionChars.ForFiles.ON_WINDOWS.NotFound.in(exclusion);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allCharsInFolderExclusionLegal(String exclusion) {
        return IllegalExclusionChars.ForFolders.ON_WINDOWS.NotFound.in(exclusion);
    }
}
