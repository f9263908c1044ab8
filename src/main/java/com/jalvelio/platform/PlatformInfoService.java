/*
 * Reports platform support, the OS version and names, and an optional minimum version and OS name.
 */
package com.jalvelio.platform;

import com.google.common.base.Optional;

public interface PlatformInfoService {
	
	public boolean isSupported();
	public String getVersion();
	public Optional<String> getMinimumVersion();
	
	public String getOsShortName();
	public String getOsFullName();
	public Optional<String> getMinimumOsName();
}
