package com.jalvelio.agentframework.selection;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.schedule.Schedule;
import com.jalvelio.agentframework.selection.nodes.FileSystemNode;

import java.io.File;

/**
 * This public interface defines the service contract for handing out
 * information about a backup selection.
 *
 */
public interface BackupSetI {
	public BackupSetId getId();

	public String getName();

	public File getFile();

	/**
	 * Unlike setSchedule, reading the schedule declares Exception, so callers must catch or
	 * declare it.
	 */
	public Schedule getSchedule() throws Exception;

	public void save() throws Exception;

	public boolean isEmpty();

	/**
	 * Callers must handle any Exception the lookup throws.
	 */
	public FileSystemNode findFileSystemSelectionNode(String path,
			boolean create, boolean recursive) throws Exception;

	public void setSchedule(Schedule schedule);

	public void refresh();

	public void validate();
}
