package com.jalvelio.agentframework.selection;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetList;
import com.jalvelio.agentframework.schedule.Schedule;
import com.google.common.base.Optional;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * Manages the backup sets.
 */
public interface BackupSetManagerI {

    // Command name for creating a backup set
    String COMMAND_CREATE_BACKUP_SET = "createNewBackupSet";

    /** Maximum number of backup sets */
    static final int MULTI_BACKUPSET_MAXIMUM = 10;

    int loadBackupSets() throws IOException;

    boolean hasMultipleBackupSets();

    BackupSetList listBackupSets();

    /**
     * Create a BackupSet on the agent
     *
     * @param  name BackupSet name
     * @param  id unique id of the BackupSet
     * @param  schedule Backup schedule
     * @return BackupSet ID for newly created BackupSet
     */
    BackupSetId createBackupSet(String name, UUID id, Schedule schedule) throws Exception;

    /**
     * Delete a BackupSet on the agent
     */
    void deleteBackupSet(BackupSetId backupSet) throws Exception;

    /**
     * Rename a BackupSet on the agent
     */
     void renameBackupSet(BackupSetId backupSet, String newName) throws Exception;

    /**
     * Returns only the ID; getActiveBackupSet does the lookup.
     */
    BackupSetId getActiveBackupSetID();

    /**
     * The client implementation retries with a null ID when the active ID cannot be resolved, and
     * logs the first failure.
     */
    BackupSetI getActiveBackupSet() throws Exception;

    /**
     * Set active BackupSet
     */
    void setActiveBackupSet(BackupSetId backupSetID) throws Exception;

    Schedule getSchedule(BackupSetId backupSet) throws Exception;

    /**
     * Updates schedule on the agent
     */
    void setSchedule(BackupSetId backupSet, Schedule schedule) throws Exception;

    /** Lookup of backup set by given ID */
    BackupSetI getBackupSetI(BackupSetId set) throws Exception;

    /**
     * Returns whether the backupset is empty -- has nothing under it.
     */
    boolean isEmpty(BackupSetId set);

    /**
     * Takes a File and may throw checked exceptions. The String-based export below has a different
     * capitalisation, declares none, and is a separate method, not an overload.
     */
    void exportBackupsetSelection(File xmlFile) throws Exception;

    /**
     * Dumps backup set info to report file (selection of files and directories)
     *
     * @param  reportfilename report file name
     */
    void exportBackupSetSelection(String reportfilename);

	/**
	 * The client implementation always throws UnsupportedOperationException for these four methods
	 * and for getBackupSetIdDates.
	 */
	void setLastBackupTime(BackupSetId backupSetId, Date time);

	Optional<Date> getLastBackupTime(BackupSetId backupSetId);

	void setLastBackupAttempt(BackupSetId backupSetId, Date time);

	Optional<Date> getLastBackupAttempt(BackupSetId backupSetId);

    /**
     * Get map of all known backup set ids to their last backup times
     */
    Map<BackupSetId, Optional<Date>> getBackupSetIdDates();
}
