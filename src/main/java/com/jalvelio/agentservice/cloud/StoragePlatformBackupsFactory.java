/*
 * Fetches the remote backup list, latest first, through the locator service and, while the latest
 * entry is still finalizing, polls once a second until it is done. A status consumer is told once
 * that the wait is under way and receives null when listing ends, whether normally or by
 * exception. getLastOnlineBackup reduces the list to its first element, and the shorter
 * getSortedOnlineBackups overload lists without an alternate server.
 */
package com.jalvelio.agentservice.cloud;

import com.jalvelio.agentservice.backup.stored.RemoteBackupLocatorService;
import com.jalvelio.cloud.AccountCredentials;
import com.jalvelio.cloud.StoragePlatformBackupInfo;
import com.jalvelio.cloud.StoragePlatformException;
import com.jalvelio.common.CancellationToken;
import com.jalvelio.common.StringResource;
import com.jalvelio.common.thread.ThreadControl;
import com.jalvelio.settings.SettingStore;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A helper class used to inquire about the sorted online backups as well as
 * the last online backup, waiting for a pending finalization to complete.
 */
public class StoragePlatformBackupsFactory
{
	private static final Logger LOGGER = LoggerFactory.getLogger(StoragePlatformBackupsFactory.class);
	
	private final ThreadControl threadControl;
	private final StringResource strRes;
	private final RemoteBackupLocatorService remoteBackupLocatorService;
	
	public StoragePlatformBackupsFactory(ThreadControl threadControl, StringResource strRes,
			RemoteBackupLocatorService remoteBackupLocatorService)
	{
		this.threadControl = threadControl;
		this.strRes = strRes;
		this.remoteBackupLocatorService = remoteBackupLocatorService;
	}
	
	public List<StoragePlatformBackupInfo> getSortedOnlineBackups(SettingStore settings,
			AccountCredentials credentials, Consumer<String> stsMsg,
			CancellationToken cancellationToken) throws InterruptedException, IOException, StoragePlatformException
	{
		return getSortedOnlineBackups(settings, credentials, stsMsg, cancellationToken, Optional.empty());
	}

	/**
	 * As above, listing through the alternate storage server where one is given.
	 */
	public List<StoragePlatformBackupInfo> getSortedOnlineBackups(SettingStore settings,
			AccountCredentials credentials, Consumer<String> stsMsg,
			CancellationToken cancellationToken, Optional<String> alternateServer) throws InterruptedException, IOException, StoragePlatformException
	{
		// Passed to every locator call so later polls know the wait has already been announced; it
		// also gates the single begin and end log lines.
		boolean msgShown = false;
		try
		{
			while (true)
			{
				List<StoragePlatformBackupInfo> storagePlatformBackupInfoList = remoteBackupLocatorService.getRemoteSortedBackups(
						settings, credentials, cancellationToken, msgShown, alternateServer);
				if (storagePlatformBackupInfoList.isEmpty())
				{
					return Collections.emptyList(); // No online backups
				}
				// Only the first entry, the latest backup, is checked; older entries are returned
				// whatever their state.
				StoragePlatformBackupInfo storagePlatformBackupInfo = storagePlatformBackupInfoList.get(0);
				// See if the latest backup is still finalizing and we should wait the operation out
				if (storagePlatformBackupInfo.isFinalizePending())
				{
					if (!msgShown)
					{
						msgShown = true;
						LOGGER.info(strRes.getString("waiting.for.backup.to.finalize.begin"));
						stsMsg.accept(strRes.getString("waiting.for.backup.to.finalize.status"));
					}
					// Waits one second before listing again; there is no retry limit, so the loop
					// ends only when the list is empty, the latest entry stops finalizing, or a
					// call throws.
					threadControl.sleep(1000);
					continue;
				}
				// It's good to go!
				if (msgShown)
				{
					LOGGER.info(strRes.getString("waiting.for.backup.to.finalize.end"));
				}
				return storagePlatformBackupInfoList;
			}
		}
		finally
		{
			// Runs on every exit, including exceptions, so a shown waiting status is cleared; null
			// is sent even when no message was shown.
			stsMsg.accept(null);
		}
	}
	
	public Optional<StoragePlatformBackupInfo> getLastOnlineBackup(SettingStore settings,
			AccountCredentials credentials, Consumer<String> stsMsg,
			CancellationToken cancellationToken) throws InterruptedException, IOException, StoragePlatformException
	{
		List<StoragePlatformBackupInfo> storagePlatformBackupInfoList = getSortedOnlineBackups(settings,
				credentials, stsMsg, cancellationToken);
		// Empty when there are no online backups; otherwise the first, latest, entry of the list
		// returned after waiting.
		return storagePlatformBackupInfoList.isEmpty() ? Optional.empty() : Optional.of(storagePlatformBackupInfoList.get(0));
	}
}
