/*
 * Supplies host information on Linux. It reports itself available when JNA detects Linux and gets
 * cpuid results from LinuxCpuId. Total memory comes from a LinuxSysInfo that is created only when
 * first needed. File and folder exclusion strings are checked against the Unix sets of illegal
 * characters.
 */
package com.jalvelio.host.linux;

import com.jalvelio.host.CpuId;
import com.jalvelio.host.HostInfoService;
import com.jalvelio.host.IllegalExclusionChars;
import com.google.common.base.Optional;
import com.sun.jna.Platform;

public class LinuxHostInfoService implements HostInfoService
{
    /**
     * Stays null until the first getTotalMemoryInBytes call and is reused after that.
     */
    private LinuxSysInfo systemInfo;

    private LinuxSysInfo getSystemInfo()
    {
        if (systemInfo == null)
        {
            systemInfo = LinuxSysInfo.get();
        }

        return systemInfo;
    }

    @Override
    public String getName()
    {
        return "linux";
    }

    @Override
    public boolean canProvideService()
    {
        return Platform.isLinux();
    }

    @Override
    public Optional<CpuId> getCpuId(int infoType)
    {
        // Absent where the processor has no such leaf (no cpuid instruction, as on Arm): the native
        // call fails and LinuxCpuId.get throws IllegalStateException.
        try
        {
            return Optional.<CpuId>of(LinuxCpuId.get(infoType));
        }
        catch (IllegalStateException e)
        {
            return Optional.absent();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Long getTotalMemoryInBytes()
    {
        // After the first call the cached LinuxSysInfo is reused, so no further native sysinfo
        // query runs from this instance.
        return getSystemInfo().getTotalMemory();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allCharsInFileExclusionLegal(String exclusion)
    {
        // True only when the exclusion contains none of the Unix file-name illegal characters.
        return IllegalExclusionChars.ForFiles.ON_UNIX.NotFound.in(exclusion);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allCharsInFolderExclusionLegal(String exclusion)
    {
        return IllegalExclusionChars.ForFolders.ON_UNIX.NotFound.in(exclusion);
    }
}
