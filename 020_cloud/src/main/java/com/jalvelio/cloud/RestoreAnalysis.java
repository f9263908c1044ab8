/*
 * Holds a restore result that Jackson reads from or writes to JSON under capitalised property
 * names such as "RestoredSize" and "AnalysisInfo". Plain fields hold the counts, sizes, rate and
 * message, and a nested list of Info entries holds graded details. Each Info entry carries a level
 * constant, a message and a count. Every property except Duration is marked required, and the
 * entry list is created on first access.
 */
package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("ALL")
public class RestoreAnalysis implements Analysis, Serializable {
	private static final long serialVersionUID = 1L;

	@JsonProperty(value = "AnalysisType", required = true)
	private int analysisType;
	@JsonProperty(value = "RestoreType", required = true)
	private int restoreType;
	/**
	 * Starts as an empty string, so getMessage returns "" rather than null until a message is set.
	 */
	@JsonProperty(value = "Message", required = true)
	private String message = "";
	/**
	 * Duration is the only top-level property marked optional, so it stays 0 when absent.
	 */
	@JsonProperty(value = "Duration", required = false)
	private long restoreDuration;
	@JsonProperty(value = "RestoredSize", required = true)
	private long restoredSize;
	@JsonProperty(value = "RestoredCount", required = true)
	private long restoredCount;
	@JsonProperty(value = "BytesPerSecond", required = true)
	private long bytesPerSecond;
	@JsonProperty("AnalysisInfo")
	private List<Info> infoList;

	public int getAnalysisType() {
		return analysisType;
	}

	public void setAnalysisType(int analysisType) {
		this.analysisType = analysisType;
	}

	public int getRestoreType() {
		return restoreType;
	}

	public void setRestoreType(int restoreType) {
		this.restoreType = restoreType;
	}

	public long getRestoreDuration() {
		return restoreDuration;
	}

	public void setRestoreDuration(long restoreDuration) {
		this.restoreDuration = restoreDuration;
	}

	public long getRestoredSize() {
		return restoredSize;
	}

	public void setRestoredSize(long restoredSize) {
		this.restoredSize = restoredSize;
	}

	public long getRestoredCount() {
		return restoredCount;
	}

	/**
	 * Takes an int, which is widened into the long field.
	 */
	public void setRestoredCount(int restoredCount) {
		this.restoredCount = restoredCount;
	}

	public long getBytesPerSecond() {
		return bytesPerSecond;
	}

	public void setBytesPerSecond(long bytesPerSecond) {
		this.bytesPerSecond = bytesPerSecond;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<Info> getInfoList() {
		// The list is created on the first call and the same instance is returned after that, so
		// callers can add entries to it directly.
		if(infoList == null) {
			infoList = new ArrayList<>();
		}
		return infoList;
	}

	@SuppressWarnings("ALL")
	public static class Info implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Values for the level field. Nothing here checks that a level is one of them.
		 */
		public static final int WARNING_LEVEL = 1;
		public static final int ERROR_LEVEL = 2;
		public static final int STATS_LEVEL = 3;

		@JsonProperty(value = "Level", required = true)
		private int level;
		@JsonProperty(value = "Message", required = true)
		private String message;
		@JsonProperty(value = "Count", required = true)
		private int count;

		/**
		 * Jackson uses this no-argument constructor to create an instance before it fills the
		 * annotated fields.
		 */
		public Info() {
		}

		public Info(int level, String message, int count) {
			this.level = level;
			this.message = message;
			this.count = count;
		}

		public int getLevel() {
			return level;
		}

		public void setLevel(int level) {
			this.level = level;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}

	}
}
