package com.talrotro.host.cpu.x86;

/**
 * The {@link CpuIdService} of macOS, on any processor.
 */
public class MacCpuIdService implements CpuIdService {
}
