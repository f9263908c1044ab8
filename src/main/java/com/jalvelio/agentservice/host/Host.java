/*
 * Builds a HostInfo snapshot of the machine from three sources: the JVM's processor count, the
 * HostInfoService's memory total, and its CPU id results for inputs 0 and 1. getHostInfo gathers
 * each part through private helpers, and each helper queries the service again on its own. A
 * missing CPU id result gives an empty Optional for that part, not an error.
 */
package com.jalvelio.agentservice.host;

import com.jalvelio.cloud.HostInfo;
import com.jalvelio.host.CpuId;
import com.jalvelio.host.HostInfoService;
import com.google.common.io.BaseEncoding;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

public class Host {

	private final HostInfoService service;

	@Autowired
	public Host(HostInfoService hostInfoService) {
		service = hostInfoService;
	}

	public HostInfo getHostInfo() {
		Runtime runtime = Runtime.getRuntime();

		int processorCount = runtime.availableProcessors();
		Long totalMemory = service.getTotalMemoryInBytes();
		Optional<Boolean> isAesSupported = isAesSupported();
		Optional<Boolean> isHostVirtualised = isHostVirtualised();
		Optional<String> cpuInfo = formatCpuInfo();
		return new HostInfo(processorCount, totalMemory, isAesSupported, isHostVirtualised, cpuInfo);
	}

	private Optional<Boolean> isAesSupported() {
		com.google.common.base.Optional<CpuId> cpuId1 = service.getCpuId(1);
		if (cpuId1.isPresent()) {
			CpuId cpuId = cpuId1.get();
			// Tests bit 25 of ECX from the input-1 result.
			return Optional.of((cpuId.getECX() & 0x2000000) != 0);
		} else {
			return Optional.empty();
		}

	}

	private Optional<Boolean> isHostVirtualised() {
		com.google.common.base.Optional<CpuId> cpuId1 = service.getCpuId(1);
		if (cpuId1.isPresent()) {
			CpuId cpuId = cpuId1.get();
			// 0x80000000 is an int with only the sign bit set, so the AND is nonzero exactly when
			// bit 31 of ECX is set.
			return Optional.of((cpuId.getECX() & 0x80000000) != 0);
		} else {
			return Optional.empty();
		}
	}

	private Optional<String> formatCpuInfo() {
		com.google.common.base.Optional<CpuId> cpuId0 = service.getCpuId(0);
		if (cpuId0.isPresent()) {
			StringBuilder cpuInfoBuilder = new StringBuilder();
			// Produces "0=<hex>" and, when input 1 is also available, appends ",1=<hex>". If input
			// 0 is missing, nothing is reported even when input 1 exists.
			cpuInfoBuilder.append('0').append('=').append(BaseEncoding.base16().encode(cpuId0.get().toByteArray()));

			com.google.common.base.Optional<CpuId> cpuId1 = service.getCpuId(1);
			if (cpuId1.isPresent()) {
				cpuInfoBuilder.append(',').append('1').append('=').append(BaseEncoding.base16().encode(cpuId1.get().toByteArray()));
			}
			return Optional.of(cpuInfoBuilder.toString());
		} else {
			return Optional.empty();
		}
	}
}
