/*
 * Deletes snapshot sets and checks whether a snapshot exists. Both methods follow one sequence:
 * open COM, initialize COM security, create backup components that ignore issues, initialize them
 * for backup and set the ALL context. try-with-resources then closes the components before the COM
 * resource. Each call repeats this setup; no COM state is kept between calls.
 */
package com.jalvelio.vss.win32;

import com.jalvelio.common.StringResource;
import com.jalvelio.common.issue.IssueHandler;
import com.jalvelio.vss.SnapshotServicesFacade;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* 
 * Win32SnapshotServices.java - Win32 implementation of SnapshotServicesFacade
 * 
 *
 */
public class Win32SnapshotServices implements SnapshotServicesFacade
{
    private static final Logger LOGGER = LoggerFactory.getLogger(Win32SnapshotServices.class);

    private final StringResource stringResource;
    private final IssueHandler issueHandler;
    private final Win32VssUtilityFunctions vssUtilityFunctions;

    public Win32SnapshotServices(StringResource stringResource, IssueHandler issueHandler,
            Win32VssUtilityFunctions vssUtilityFunctions)
    {
        this.stringResource = stringResource;
        this.issueHandler = issueHandler;
        this.vssUtilityFunctions = vssUtilityFunctions;
    }

    @Override
    public List<UUID> removeSnapshots(List<UUID> snapshotSetIds)
    {
        // COM is opened before security is set and components are created; the nested blocks close
        // the components first, then COM.
        try(Win32VssUtilityFunctions.ComResource com = vssUtilityFunctions.createInitializedCom())
        {
            vssUtilityFunctions.initializeComSecurity();
            try(Win32VssBackupComponents backupComponents = vssUtilityFunctions.createVssBackupComponents(IssueHandler.empty()))
            {
                backupComponents.initializeForBackup();
                // The ALL context keeps deletion and lookup from being limited to one snapshot
                // context.
                backupComponents.setContext(VssSnapshotContext.ALL);

                // A failed deletion is logged and skipped, so the result holds only the IDs
                // deleted, in input order. An empty input still sets up COM and returns an empty
                // list.
                List<UUID> deletedSetIds = new ArrayList<UUID>();
                for(UUID snapshotSetId : snapshotSetIds)
                {
                    try
                    {
                        backupComponents.deleteSnapshots(snapshotSetId);
                        deletedSetIds.add(snapshotSetId);
                    }
                    catch(Exception ex)
                    {
                        LOGGER.error(stringResource.format("vss.snapshot.client", 
                                snapshotSetId.toString()), ex);
                    }
                }
                return deletedSetIds;
            }
        }
    }

    @Override
    public boolean snapshotExists(UUID uuid)
    {
        try(Win32VssUtilityFunctions.ComResource com = vssUtilityFunctions.createInitializedCom())
        {
            vssUtilityFunctions.initializeComSecurity();
            try(Win32VssBackupComponents backupComponents = vssUtilityFunctions.createVssBackupComponents(IssueHandler.empty()))
            {
                backupComponents.initializeForBackup();
                backupComponents.setContext(VssSnapshotContext.ALL);

                try(VssSnapshotProperties props = backupComponents.getSnapshotProperties(uuid))
                {
                    // A null properties object means no such snapshot; try-with-resources skips
                    // closing a null resource.
                    return props != null;
                }
            }
        }
    }

}
