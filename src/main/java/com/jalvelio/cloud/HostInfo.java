/*
 * Immutable description of a host: processor count, total memory, and optional AES support,
 * virtualisation and CPU details.
 */
package com.jalvelio.cloud;

import com.google.common.base.Preconditions;

import java.util.Optional;

public class HostInfo {

    private final int processorCount;
    private final Long totalMemory;
    private final Optional<Boolean> aesSupported;
    private final Optional<String> cpuInfo;
    private final Optional<Boolean> virtualised;

    public HostInfo(int processorCount, Long totalMemory, Optional<Boolean> aesSupported, Optional<Boolean> virtualised, Optional<String> cpuInfo) {
        // Only cpuInfo is checked. It must be a non-null Optional, while totalMemory may be null
        // and the other Optionals are not checked.
        Preconditions.checkNotNull(cpuInfo);
        this.processorCount = processorCount;
        this.totalMemory = totalMemory;
        this.aesSupported = aesSupported;
        this.virtualised = virtualised;
        this.cpuInfo = cpuInfo;
    }

    public int getProcessorCount() {
        return processorCount;
    }

    public Long getTotalMemory() {
        return totalMemory;
    }

    public Optional<Boolean> isAesSupported() {
        return aesSupported;
    }

    public Optional<Boolean> isVirtualised() {
        return virtualised;
    }

    public Optional<String> getCpuInfo() {
        return cpuInfo;
    }


}
