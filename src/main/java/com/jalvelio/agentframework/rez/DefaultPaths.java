/*
 * Computes the program's default directories and returns them as a map keyed by short names. It
 * draws on the working directory, the user's home directory and the shared program data directory
 * that a SetupPaths supplies. The constructor fixes six directories once, while toMap adds two
 * more entries that it reads from setupPaths on each call.
 */
package com.jalvelio.agentframework.rez;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DefaultPaths {
	public static final String INSTALL_DIR_KEY = "installdir";
	public static final String STATE_DIR_KEY  = "statedir";
	public static final String LOGS_DIR_KEY = "logsdir";
	public static final String DATA_DIR_KEY = "datadir";
	public static final String RESTORE_DIR_KEY = "restoredir";
	public static final String BRAND_DIR_KEY = "branddir";

	private final SetupPaths setupPaths;

	private final File installDir;
	private final File logsDir;
	private final File dataDir;
	private final File stateDir;
	private final File restoreDir;
	private final File brandDir;

	DefaultPaths(SetupPaths setupPaths) {
		this.setupPaths = setupPaths;

		installDir = new File(System.getProperty("user.dir"));

		File userHomeDir = new File(System.getProperty("user.home"));

		logsDir = new File(setupPaths.getSharedProgramDataDir(),
				AppFile.LOG_DIR.getFilename());

		dataDir = new File(setupPaths.getSharedProgramDataDir(),
				AppFile.DATA_DIR.getFilename());

		// stateDir nests inside dataDir, so with shared directory D it is D, then the DATA_DIR
		// name, then the STATE_DIR name.
		stateDir = new File(dataDir, AppFile.STATE_DIR.getFilename());

		restoreDir = new File(userHomeDir, AppFile.RESTORE_DIR.getFilename());

		brandDir = new File(installDir, AppFile.BRAND_DIR.getFilename());
	}

	/**
	 * Builds a new HashMap on each call, so a caller can change it without affecting this object
	 * or later calls.
	 */
	public Map<String, File> toMap() {
		Map<String, File> map = new HashMap<>();
		map.put("shared.program.data.dir", new File(setupPaths.getSharedProgramDataDir()));
		map.put("per.user.program.data.dir", new File(setupPaths.getPerUserProgramDataDir()));

		map.put(INSTALL_DIR_KEY, installDir);
		map.put(STATE_DIR_KEY, stateDir);
		map.put(LOGS_DIR_KEY, logsDir);
		map.put(DATA_DIR_KEY, dataDir);
		map.put(RESTORE_DIR_KEY, restoreDir);
		map.put(BRAND_DIR_KEY, brandDir);

		return map;
	}
}
