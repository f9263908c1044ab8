/*
 * Records five file-system locations as plain strings: the data path, the log path, the default
 * restore path, and the snapshot disk backup and restore paths. The JSON creator constructor
 * stores them unchanged, with no checks or normalization. The value-based equals, hashCode and
 * toString read the same five fields, so two instances match only when every path string matches
 * exactly.
 */
package com.jalvelio.dto.app;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * With ALWAYS, an unset path is written as a JSON null, so readers always see all five keys.
 */
@JsonInclude(JsonInclude.Include.ALWAYS)
public class LocationInfo {
	
	private final String dataPath;
	private final String logPath;
	private final String restoreDefaultPath;
	private final String snapshotDiskBackupPath;
	private final String snapshotDiskRestorePath;
	
	@JsonCreator
	public LocationInfo(@JsonProperty("dataPath") String dataPath
			, @JsonProperty("logPath") String logPath
			, @JsonProperty("restoreDefaultPath") String restoreDefaultPath
			, @JsonProperty("snapshotDiskBackupPath") String snapshotDiskBackupPath
			, @JsonProperty("snapshotDiskRestorePath") String snapshotDiskRestorePath) {
		
		// No validation happens here: null, empty or relative strings pass through as given.
		// Comparison later is by exact text, so "/data" and "/data/" count as different paths.
		this.dataPath = dataPath;
		this.logPath = logPath;
		this.restoreDefaultPath = restoreDefaultPath;
		this.snapshotDiskBackupPath = snapshotDiskBackupPath;
		this.snapshotDiskRestorePath = snapshotDiskRestorePath;
	}

	public String getDataPath() {
		return dataPath;
	}

	public String getLogPath() {
		return logPath;
	}

	public String getRestoreDefaultPath() {
		return restoreDefaultPath;
	}

	public String getSnapshotDiskBackupPath() {
		return snapshotDiskBackupPath;
	}

	public String getSnapshotDiskRestorePath() {
		return snapshotDiskRestorePath;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof LocationInfo)) return false;
		LocationInfo that = (LocationInfo) o;
		return Objects.equals(dataPath, that.dataPath) &&
				Objects.equals(logPath, that.logPath) &&
				Objects.equals(restoreDefaultPath, that.restoreDefaultPath) &&
				Objects.equals(snapshotDiskBackupPath, that.snapshotDiskBackupPath) &&
				Objects.equals(snapshotDiskRestorePath, that.snapshotDiskRestorePath);
	}

	@Override
	public int hashCode() {
		return Objects.hash(dataPath, logPath, restoreDefaultPath, snapshotDiskBackupPath, snapshotDiskRestorePath);
	}

	@Override
	public String toString() {
		return "LocationInfo{" +
				"dataPath='" + dataPath + '\'' +
				", logPath='" + logPath + '\'' +
				", restoreDefaultPath='" + restoreDefaultPath + '\'' +
				", snapshotDiskBackupPath='" + snapshotDiskBackupPath + '\'' +
				", snapshotDiskRestorePath='" + snapshotDiskRestorePath + '\'' +
				'}';
	}
}
