/*
 * Exposes a native call that enables or disables a named Windows privilege. The static initializer
 * calls JRas.isAvailable() and then the native init before any setPrivilege call can run.
 */
package com.jalvelio.agentframework.os.win32;

import com.jalvelio.util.os.JRas;

public class BackupApi {

	public static final String SE_BACKUP_NAME = "SeBackupPrivilege";
	public static final String SE_RESTORE_NAME = "SeRestorePrivilege";
	public static final String SE_SECURITY_NAME = "SeSecurityPrivilege";

	static {
		JRas.isAvailable();
		init();
	}

	public static native void setPrivilege(String privilegeName, boolean enable) throws Exception;

	private static native void init();

}
