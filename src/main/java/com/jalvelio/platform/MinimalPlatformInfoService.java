/*
 * Answers platform queries from the JVM's os.name and os.version properties, reports every
 * platform as supported and gives no minimum version or OS name.
 */
package com.jalvelio.platform;

import com.google.common.base.Optional;

public class MinimalPlatformInfoService implements PlatformInfoService {

	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	public String getVersion() {
		return System.getProperty("os.version");
	}

	@Override
	public Optional<String> getMinimumVersion() {
		return Optional.absent();
	}

	@Override
	public String getOsShortName() {
		// Matches lowercase prefixes: linux, osf, solaris, aix and hp-ux give "Linux", and any mac
		// name gives "Mac"; anything else, such as "windows 10", throws.
		String osName = System.getProperty("os.name").toLowerCase();
		if (osName.startsWith("linux") ||
             osName.startsWith("osf") || osName.startsWith("solaris") ||
             osName.startsWith("aix") || osName.startsWith("hp-ux")) {
			return "Linux";
		}
		else if (osName.startsWith("mac")) {
			return "Mac";
		}
		else {
			throw new UnsupportedOperationException("unknown operating system: " + osName);
		}
	}

	@Override
	public String getOsFullName() {
		return System.getProperty("os.name");
	}

	@Override
	public Optional<String> getMinimumOsName() {
		return Optional.absent();
	}

}
