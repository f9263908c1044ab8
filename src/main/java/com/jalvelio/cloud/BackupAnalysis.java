/*
 * Carries the result of one backup run as a Jackson-mapped record, with each field bound to a
 * capitalised JSON property such as AnalysisType or TransferSize. AnalysisManager fills it through
 * the setters and appends Info entries to the list returned by getInfoList, which is created on
 * first use. Info holds a level, a message and a count, with named level constants.
 */
package com.jalvelio.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BackupAnalysis implements Analysis, Serializable
{
	private static final long serialVersionUID = 1L;

	// The analysis type code
	@JsonProperty(value = "AnalysisType", required = true)
	private int analysisType;

	// The backup type code
	@JsonProperty(value = "BackupType", required = true)
	private int backupType;

	// A descriptive message
	@JsonProperty(value = "Message", required = true)
	private String message = "";

	// The backup duration
	@JsonProperty(value = "BackupDuration", required = false)
	private long backupDuration;

	// The total size of the backup selection
	@JsonProperty(value = "SelectedSize", required = true)
	private long selectedSize;

	// The number of files in the backup selection
	@JsonProperty(value = "SelectedCount", required = true)
	private int selectedFiles;

	// The amount of data transferred
	@JsonProperty(value = "TransferSize", required = true)
	private long transferSize;

	// Additional information entries
	@JsonProperty("AnalysisInfo")
	private List<AnalysisInfo> infoList;

	public int getAnalysisType()
	{
		return analysisType;
	}

	public void setAnalysisType(final int analysisType)
	{
		this.analysisType = analysisType;
	}

	public int getBackupType()
	{
		return backupType;
	}

	public void setBackupType(final int backupType)
	{
		this.backupType = backupType;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(final String message)
	{
		this.message = message;
	}

	/**
	 * The only setter for backupDuration, which is serialized as BackupDuration and read back
	 * through getBackupDuration.
	 */
	public void setDuration(final long backupDuration)
	{
		this.backupDuration = backupDuration;
	}

	/**
	 * Widens the stored int to long; the JSON property for this value is SelectedCount.
	 */
	public long getSelectedFiles()
	{
		return selectedFiles;
	}

	public void setSelectedFiles(final int selectedFiles)
	{
		this.selectedFiles = selectedFiles;
	}

	public void setSelectedSize(final long selectedSize)
	{
		this.selectedSize = selectedSize;
	}

	public void setTransferSize(final long transferSize)
	{
		this.transferSize = transferSize;
	}

	public long getBackupDuration()
	{
		return backupDuration;
	}

	public long getSelectedSize()
	{
		return selectedSize;
	}

	public long getTransferSize()
	{
		return transferSize;
	}

	/**
	 * The field stays null until the first call. The list returned is the live one, so entries
	 * added by callers become part of the analysis.
	 */
	public List<AnalysisInfo> getInfoList()
	{
		if (infoList == null)
		{
			infoList = new ArrayList<AnalysisInfo>();
		}
		return infoList;
	}

	/**
	 * Each entry is one line of extra detail; AnalysisManager uses count for totals of warnings or
	 * errors and leaves it at 0 for single issues.
	 */
	public static class Info implements Serializable
	{
		private static final long serialVersionUID = 1L;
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
		 * Leaves level and count at 0 and message null until the setters run; a no-argument
		 * constructor also lets Jackson create instances when reading JSON.
		 */
		public Info()
		{
		}

		public Info(final int level, final String message, final int count)
		{
			this.level = level;
			this.message = message;
			this.count = count;
		}

		public int getLevel()
		{
			return level;
		}

		public void setLevel(final int level)
		{
			this.level = level;
		}

		public String getMessage()
		{
			return message;
		}

		public void setMessage(final String message)
		{
			this.message = message;
		}

		public int getCount()
		{
			return count;
		}

		public void setCount(final int count)
		{
			this.count = count;
		}
	}
}
