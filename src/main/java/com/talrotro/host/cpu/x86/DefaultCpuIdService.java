package com.talrotro.host.cpu.x86;

/**
 * The {@link CpuIdService} of x86 machines other than macOS.
 */
public class DefaultCpuIdService implements CpuIdService {
}
