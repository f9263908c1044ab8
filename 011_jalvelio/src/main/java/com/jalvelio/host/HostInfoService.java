package com.jalvelio.host;

import com.google.common.base.Optional;

public interface HostInfoService {
	public String getName();
	public boolean canProvideService();
	
	/**
	 * Absent when CPUID data is unavailable; the minimal implementation is always absent.
	 */
	public Optional<CpuId> getCpuId (int type);
	/**
	 * Null when unknown.
	 */
	public Long getTotalMemoryInBytes ();
	
	public boolean allCharsInFileExclusionLegal (String fileExclusion);
	public boolean allCharsInFolderExclusionLegal (String folderExclusion);
}
