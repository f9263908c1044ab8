package com.jalvelio.orarman.interop;

/**
 * The database's log mode (ARCHIVELOG or NOARCHIVELOG) and the instance's archiver state.
 */
public class LogModeInfo {
	private final String logMode;
	private final String archiver;

	public LogModeInfo(String logMode, String archiver) {
		this.logMode = logMode;
		this.archiver = archiver;
	}

	public String getLogMode() {
		return logMode;
	}

	public String getArchiver() {
		return archiver;
	}
}
