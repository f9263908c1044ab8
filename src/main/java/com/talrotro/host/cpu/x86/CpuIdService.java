package com.talrotro.host.cpu.x86;

/**
 * Access to the processor's CPUID information. The configuration registers one implementation
 * per platform: {@link DefaultCpuIdService} on x86 machines other than macOS, and
 * {@link MacCpuIdService} on macOS.
 */
public interface CpuIdService {
}
