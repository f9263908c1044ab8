package com.talrotro.win32;

import com.jalvelio.config.WindowsCondition;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Win32Exception;

import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;

/**
 * Enables privileges on the process token for the length of a try-with-resources block.
 */
@Component
@Conditional(WindowsCondition.class)
public class Win32PrivilegesService {

	/**
	 * An enabled privilege; closing it disables the privilege again.
	 */
	public static final class Privilege implements AutoCloseable {
		private final Advapi32Util.Privilege privilege;

		private Privilege(final Advapi32Util.Privilege privilege) {
			this.privilege = privilege;
		}

		@Override
		public void close() {
			privilege.close();
		}
	}

	/**
	 * Enables the named privilege, e.g. "SeShutdownPrivilege".
	 *
	 * @throws Win32UnhandledException if the privilege cannot be looked up or enabled
	 */
	public Privilege acquire(final String privilegeName) {
		final Advapi32Util.Privilege privilege = new Advapi32Util.Privilege(privilegeName);
		try {
			privilege.enable();
		} catch (final Win32Exception ex) {
			privilege.close();
			throw new Win32UnhandledException("AdjustTokenPrivileges(" + privilegeName + ")", ex.getErrorCode());
		}
		return new Privilege(privilege);
	}
}
