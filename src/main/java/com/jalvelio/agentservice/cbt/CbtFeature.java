package com.jalvelio.agentservice.cbt;

/**
 * Calculates and provides services that are related to the CBT (Change Block Tracking) feature.
 */
public interface CbtFeature
{
	interface BackupConfiguration
	{
		boolean isLocalCopyBackup();

		boolean isFullSnapshotBackup();
	}

	interface EffectiveConfiguration
	{
		boolean isEnabledForBackup();

		long minimumSizeThresholdInBytes();
	}

	/**
	 * Records the backup's configuration and returns the CBT settings that apply to it.
	 */
	EffectiveConfiguration setConfiguration(BackupConfiguration configuration);
}
