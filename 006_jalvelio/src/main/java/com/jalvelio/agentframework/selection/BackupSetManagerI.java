package com.jalvelio.agentframework.selection;

import com.jalvelio.agentframework.backupsets.BackupSetId;

/**
 * This public interface defines the service contract for handing out
 * information about the backup selections the operating system.
 *
 */
public interface BackupSetManagerI {
	/**
	 * Checks emptiness by id alone, without first obtaining the backup set.
	 */
	public boolean isEmpty(BackupSetId id);
}
