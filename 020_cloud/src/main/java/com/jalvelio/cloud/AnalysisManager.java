/*
 * Turns the outcome of one backup or restore run into an analysis record and hands it to the
 * storage platform analysis manager. Each public submit method builds a BackupAnalysis or
 * RestoreAnalysis. The record gets a type code from BackupAnalysisType and a message; successful
 * runs also get sizes, counts and info entries. Backup records go through submitBackupAnalysis and
 * restore records through submitRestoreAnalysis, both ending in submitAnalysis, which adds the
 * kind string "backup" or "restore". All six paths share a single hasBeenCalled flag, so only the
 * first submission made through an instance is forwarded, and any later call builds its record and
 * then drops it.
 */
package com.jalvelio.cloud;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.Issue;
import com.google.common.base.Preconditions;

import java.text.MessageFormat;
import java.util.List;

public class AnalysisManager
{
	private final StringResource strRes;
	private final StoragePlatformAnalysisManager storagePlatformAnalysisManager;
	/**
	 * Set by the first submitAnalysis call and never cleared, so it limits the whole instance,
	 * backup and restore together, to one forwarded report.
	 */
	private boolean hasBeenCalled = false;

	AnalysisManager(final StringResource strRes, final ErrorManager errorManager, StoragePlatformAnalysisManager storagePlatformAnalysisManager)
	{
		Preconditions.checkNotNull(strRes, "strRes");
		Preconditions.checkNotNull(errorManager, "errorManager");

		this.strRes = strRes;
		this.storagePlatformAnalysisManager = storagePlatformAnalysisManager;
	}

	/**
	 * Issues must be a non-null list, since its size is read. Warnings and errors are added as
	 * counted entries only when above zero, so a run with 0 warnings and 3 errors gets one error
	 * entry with count 3, followed by one entry per issue.
	 */
	public void submitSuccessfulBackupAnalysis(final AccountCredentials credentials, final long backupDateInSeconds, final ClientBackupType clientBackupType, final long elapsedTimeInSeconds, final int selectedFiles, final long selectedSize, final long transferSize, final int warnings, final int errors, final String message, final List<Issue> issues)
	{
		final BackupAnalysis backupAnalysis = new BackupAnalysis();
		backupAnalysis.setAnalysisType(BackupAnalysisType.SUCCESS.getCode());
		backupAnalysis.setBackupType(clientBackupType.getCode());

		backupAnalysis.setMessage(message);
		backupAnalysis.setBackupDuration(elapsedTimeInSeconds);
		backupAnalysis.setSelectedSize(selectedSize);
		backupAnalysis.setSelectedFiles(selectedFiles);
		backupAnalysis.setTransferSize(transferSize);
		if (warnings > 0)
		{
			backupAnalysis.getInfoList().add(new BackupAnalysis.Info(BackupAnalysis.Info.WARNING_LEVEL, strRes.getString("analysis.warnings"), warnings));
		}
		if (errors > 0)
		{
			backupAnalysis.getInfoList().add(new BackupAnalysis.Info(BackupAnalysis.Info.ERROR_LEVEL, strRes.getString("analysis.errors"), errors));
		}
		if (issues.size() > 0)
		{
			for (final Issue issue : issues)
			{
				// Issue entries use the no-argument constructor, so their count stays at its
				// default of 0; the message is rendered through the string resource and the level
				// comes from getInfoLevel.
				final BackupAnalysis.Info information = new BackupAnalysis.Info();
				information.setMessage(issue.format(strRes));
				information.setLevel(getInfoLevel(issue));
				backupAnalysis.getInfoList().add(information);
			}
		}

		submitBackupAnalysis(credentials, backupDateInSeconds, backupAnalysis);
	}

	/**
	 * Maps the issue level to an info level: warning gives WARNING_LEVEL (1) and any other level
	 * falls to ERROR_LEVEL (2).
	 */
	private int getInfoLevel(final Issue issue)
	{
		switch (issue.getLevel())
		{
		case warning:
			return BackupAnalysis.Info.WARNING_LEVEL;
		default:
			return BackupAnalysis.Info.ERROR_LEVEL;
		}
	}

	public void submitInterruptedBackupAnalysis(final AccountCredentials credentials, final long backupDateInSeconds, final ClientBackupType clientBackupType, final long elapsedTimeInSeconds, final String source)
	{
		final BackupAnalysis backupAnalysis = new BackupAnalysis();
		backupAnalysis.setAnalysisType(BackupAnalysisType.CANCELLED.getCode());
		backupAnalysis.setBackupType(clientBackupType.getCode());
		// MessageFormat fills the template's first argument with the source text; interrupted
		// reports carry no sizes or info entries.
		backupAnalysis.setMessage(MessageFormat.format(strRes.getString("backup.interrupted.by.0"), source));
		backupAnalysis.setBackupDuration(elapsedTimeInSeconds);

		submitBackupAnalysis(credentials, backupDateInSeconds, backupAnalysis);
	}

	public void submitFailedBackupAnalysis(final AccountCredentials credentials, final long backupDateInSeconds, final ClientBackupType clientBackupType, final long elapsedTimeInSeconds, final String failureReason)
	{
		final BackupAnalysis backupAnalysis = new BackupAnalysis();
		backupAnalysis.setAnalysisType(BackupAnalysisType.FAILED.getCode());
		backupAnalysis.setBackupType(clientBackupType.getCode());
		// Same shape as the interrupted path, but with the FAILED code and the failure reason as
		// the template argument.
		backupAnalysis.setMessage(MessageFormat.format(strRes.getString("backup.failed.to.complete.0"), failureReason));
		backupAnalysis.setBackupDuration(elapsedTimeInSeconds);

		submitBackupAnalysis(credentials, backupDateInSeconds, backupAnalysis);
	}

	public void submitSuccessfulRestoreAnalysis(final AccountCredentials credentials, final ClientRestoreType restoreType, final long restoreDateInSeconds, final long elapsedTimeInSeconds, final int restoredCount, final long restoredSize, final int skippedCount, final int warnings, final int errors, final String message, final List<Issue> issues)
	{
		final RestoreAnalysis restoreAnalysis = new RestoreAnalysis();
		// Restore reports reuse the outcome codes from BackupAnalysisType.
		restoreAnalysis.setAnalysisType(BackupAnalysisType.SUCCESS.getCode());
		restoreAnalysis.setRestoreType(restoreType.getCode());

		restoreAnalysis.setMessage(message);
		restoreAnalysis.setRestoreDuration(elapsedTimeInSeconds);
		restoreAnalysis.setRestoredCount(restoredCount);
		restoreAnalysis.setRestoredSize(restoredSize);
		// Integer throughput: 10,001 bytes over 4 seconds gives 2,500, dropping the remainder.
		// With an elapsed time of 0 the division is skipped and the whole restored size is
		// reported, which avoids an ArithmeticException.
		restoreAnalysis.setBytesPerSecond(elapsedTimeInSeconds > 0 ? restoredSize / elapsedTimeInSeconds : restoredSize);
		if (skippedCount > 0)
		{
			// Skipped and warning counts use level 1 and error counts use level 2, the same
			// numbers as BackupAnalysis.Info's WARNING_LEVEL and ERROR_LEVEL.
			restoreAnalysis.getInfoList().add(new RestoreAnalysis.Info(1, strRes.getString("analysis.skipped"), skippedCount));
		}
		if (warnings > 0)
		{
			restoreAnalysis.getInfoList().add(new RestoreAnalysis.Info(1, strRes.getString("analysis.warnings"), warnings));
		}
		if (errors > 0)
		{
			restoreAnalysis.getInfoList().add(new RestoreAnalysis.Info(2, strRes.getString("analysis.errors"), errors));
		}
		if (issues.size() > 0)
		{
			for (final Issue issue : issues)
			{
				final RestoreAnalysis.Info information = new RestoreAnalysis.Info();
				information.setMessage(issue.format(strRes));
				information.setLevel(getInfoLevel(issue));
				restoreAnalysis.getInfoList().add(information);
			}
		}

		submitRestoreAnalysis(credentials, restoreDateInSeconds, restoreAnalysis);
	}

	public void submitInterruptedRestoreAnalysis(final AccountCredentials credentials, final ClientRestoreType restoreType, final long restoreDateInSeconds, final long elapsedTimeInSeconds, final String source)
	{
		final RestoreAnalysis restoreAnalysis = new RestoreAnalysis();
		restoreAnalysis.setAnalysisType(BackupAnalysisType.CANCELLED.getCode());
		restoreAnalysis.setMessage(MessageFormat.format(strRes.getString("restore.interrupted.by.0"), source));
		restoreAnalysis.setRestoreType(restoreType.getCode());
		restoreAnalysis.setRestoreDuration(elapsedTimeInSeconds);

		submitRestoreAnalysis(credentials, restoreDateInSeconds, restoreAnalysis);
	}

	public void submitFailedRestoreAnalysis(final AccountCredentials credentials, final ClientRestoreType restoreType, final long restoreDateInSeconds, final long elapsedTimeInSeconds, final String failureReason)
	{
		final RestoreAnalysis restoreAnalysis = new RestoreAnalysis();
		restoreAnalysis.setAnalysisType(BackupAnalysisType.FAILED.getCode());
		restoreAnalysis.setMessage(MessageFormat.format(strRes.getString("restore.failed.to.complete.0"), failureReason));
		restoreAnalysis.setRestoreType(restoreType.getCode());
		restoreAnalysis.setRestoreDuration(elapsedTimeInSeconds);

		submitRestoreAnalysis(credentials, restoreDateInSeconds, restoreAnalysis);
	}

	private void submitBackupAnalysis(final AccountCredentials credentials, final long backupDateInSeconds, final BackupAnalysis analysis)
	{
		submitAnalysis(credentials, backupDateInSeconds, "backup", analysis);
	}

	private void submitRestoreAnalysis(final AccountCredentials credentials, final long restoreDateInSeconds, final RestoreAnalysis analysis)
	{
		submitAnalysis(credentials, restoreDateInSeconds, "restore", analysis);
	}

	/**
	 * The flag is set before delegating, so if the delegate throws, the flag is already set and a
	 * retry through this instance is still ignored. The date parameter carries the restore date on
	 * the restore path.
	 */
	private void submitAnalysis(final AccountCredentials credentials, final long backupDateInSeconds, final String type, final Analysis analysis)
	{
		if (hasBeenCalled)
		{
			return;
		}
		hasBeenCalled = true;

		this.storagePlatformAnalysisManager.submitAnalysis(credentials, backupDateInSeconds, type, analysis);
	}
}
