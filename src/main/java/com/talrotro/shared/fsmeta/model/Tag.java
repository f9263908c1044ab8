package com.talrotro.shared.fsmeta.model;

/**
 * Describes the installation: its OS, processor architecture, package type and startup system.
 * Tags sharing a prefix exclude each other, see {@link TagSetValidator}. They are listed in the
 * {@code tags} property of setup.properties and tested by fsmeta conditions.
 */
public enum Tag {
	OS_WINDOWS,
	OS_LINUX,
	OS_DARWIN,
	ARCH_X86,
	ARCH_X64,
	PKG_DEB,
	PKG_RPM,
	STARTUP_SYSTEMD,
	STARTUP_INITD;

	/**
	 * The characters up to the first underscore, with it, e.g. "OS_" for OS_LINUX; the whole name
	 * when there is none.
	 */
	public String prefix() {
		int index = name().indexOf('_');
		return index < 0 ? name() : name().substring(0, index + 1);
	}
}
