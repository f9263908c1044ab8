/*
 * Wraps one JDBC connection to an Oracle database and reads facts through it: the version banner,
 * the instance name, non-temporary tablespaces, the log mode, the recovery area path, RMAN backup
 * job details and the files a backup session produced. Each method opens its own statement and
 * result set in try-with-resources, so nothing stays open between calls and the methods can be
 * called in any order until close. close also closes the wrapped connection. getBackupJobDetails
 * yields a session key that getFilesInBackup takes to list that session's files.
 */
package com.jalvelio.orarman.interop;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class TnsConnection
    implements AutoCloseable
{
	
	private static final String TEMPORARY = "TEMPORARY";
	private static final String LOGGING = "LOGGING";
	private static final String ARCHIVELOG = "ARCHIVELOG";
	
	private final Connection connection;
	
	/**
	 * Package-private, so only code in this package wraps a connection; the wrapper then owns it
	 * and closes it in close.
	 */
	TnsConnection(Connection connection)
	{
		this.connection = connection;
	}
	
	public String getBanner()
	throws SQLException
	{
		try (Statement stmt = this.connection.createStatement())
		{
			try (ResultSet rset = stmt.executeQuery("select BANNER from SYS.V_$VERSION"))
			{
				// Only the first row is read, so when the view holds several banner lines just one
				// of them comes back.
				rset.next();
				return rset.getString(1);
			}
		}
	}
	
	public String getInstanceName()
	throws SQLException
	{
		try (Statement stmt = this.connection.createStatement())
		{
			try (ResultSet rset = stmt.executeQuery(
				"select sys_context('userenv','instance_name') from dual"
			))
			{
				rset.next();
				return rset.getString(1);
			}
		}
	}
	
	public List<TableSpaceListItem> getTableSpaceList()
	throws SQLException
	{
		List<TableSpaceListItem> result = new ArrayList<>();
		try (Statement stmt = this.connection.createStatement())
		{
			try (ResultSet rset = stmt.executeQuery(
				"select tablespace_name, status, contents, allocation_type, logging from dba_tablespaces"
			))
			{
				while (rset.next())
				{
					String name = rset.getString(1);
					String status = rset.getString(2);
					String contents = rset.getString(3);
					String allocationType = rset.getString(4);
					String logging = rset.getString(5);
					
					// Temporary tablespaces are skipped, compared ignoring case; a null contents
					// value makes equalsIgnoreCase return false, so that row is kept.
					if (TEMPORARY.equalsIgnoreCase(contents))
					{
						continue;
					}
					
					// The flag is true only for the value LOGGING in any letter case, so NOLOGGING
					// or a null value both give false.
					TableSpaceListItem tableSpace = new TableSpaceListItem(
						name,
						status,
						contents,
						allocationType, LOGGING.equalsIgnoreCase(logging)
					);
					
					result.add(tableSpace);
				}
			}
		}
		
		return result;
	}
	
	
	public LogModeInfo getLogModeInfo()
	throws SQLException
	{
		try (Statement stmt = this.connection.createStatement())
		{
			// The comma join pairs every instance row with every database row, and only the first
			// pair is read.
			try (ResultSet rset = stmt.executeQuery(
				"SELECT LOG_MODE, ARCHIVER FROM V$INSTANCE,V$DATABASE"
			))
			{
				rset.next();
				return new LogModeInfo(rset.getString(1), rset.getString(2));
			}
		}
	}
	
	public boolean isArchiveLogMode()
	throws SQLException
	{
		LogModeInfo logModeInfo = this.getLogModeInfo();
		// For example, a log mode of ARCHIVELOG gives true, while NOARCHIVELOG gives false.
		return ARCHIVELOG.equalsIgnoreCase(logModeInfo.getLogMode());
	}
	
	public String getFastRecoveryAreaPath()
	throws SQLException
	{
		try (Statement stmt = this.connection.createStatement())
		{
			try (ResultSet rset = stmt.executeQuery(
				"select name from v$recovery_file_dest"
			))
			{
				rset.next();
				return rset.getString(1);
			}
		}
	}
	
	
	public BackupJobDetails getBackupJobDetails(final CommandId commandId)
	throws SQLException
	{
		BackupJobDetails result = new BackupJobDetails();
		String sqlQuery =
			"select session_key, session_recid, session_stamp, start_time, end_time, status, elapsed_seconds "
				+ "from SYS.V_$RMAN_BACKUP_JOB_DETAILS where command_id = ?";
		try (PreparedStatement stmt = this.connection.prepareStatement(sqlQuery))
		{
			// String.valueOf binds the id's toString text, and binds a null id as the four letters
			// null.
			stmt.setString(1, String.valueOf(commandId));
			try (ResultSet rset = stmt.executeQuery())
			{
				// Only the first matching job row fills the result, and a NULL elapsed_seconds
				// reads as 0.0 through JDBC's getDouble.
				rset.next();
				result.sessionKey = rset.getString(1);
				result.sessionRecId = rset.getString(2);
				result.sessionStamp = rset.getString(3);
				result.startTime = rset.getString(4);
				result.endTime = rset.getString(5);
				result.status = rset.getString(6);
				result.elapsedSeconds = rset.getDouble(7);
			}
		}
		
		return result;
	}
	
	
	public List<BackupJobFile> getFilesInBackup(String sessionKey)
	throws SQLException
	{
		// base query to retrieve list of files created by CURRENT BACKUP SESSION
		String sqlQuery =
			"select PKEY, BACKUP_TYPE, FILE_TYPE, FNAME, TAG, DF_TABLESPACE from SYS.V_$BACKUP_FILES "
				+ "where PKEY in ( "
				+ "select BTYPE_KEY from V$BACKUP_DATAFILE_DETAILS where SESSION_KEY = ? "
				+ "union "
				+ "select BTYPE_KEY from V$BACKUP_CONTROLFILE_DETAILS where SESSION_KEY = ? "
				+ "union "
				+ "select BS_KEY from V$BACKUP_SPFILE_DETAILS where SESSION_KEY = ? "
				+ "union "
				+ "select BTYPE_KEY from V$BACKUP_ARCHIVELOG_DETAILS where SESSION_KEY = ? "
				+ ") "
			+ "and FNAME is not null and TAG like 'TALROTRO_%' and STATUS = 'AVAILABLE' order by PKEY";
		
		// The union merges keys from the datafile, control file, spfile and archivelog detail
		// views. The query then keeps only files that have a path, carry a tag with the fixed
		// prefix and have AVAILABLE status, sorted by PKEY.
		List<BackupJobFile> result = new ArrayList<>();
		try (PreparedStatement stmt = this.connection.prepareStatement(sqlQuery))
		{
			// the same session key is bound to each of the four sub-queries
			for (int i = 1; i <= 4; i++)
			{
				stmt.setString(i, sessionKey);
			}
			try (ResultSet rset = stmt.executeQuery())
			{
				while (rset.next())
				{
					BackupJobFile file = new BackupJobFile();
					file.pKey = rset.getInt(1);
					file.backupType = rset.getString(2);
					file.fileType = rset.getString(3);
					file.filePath = rset.getString(4);
					file.tag = rset.getString(5);
					file.tablespaceName = rset.getString(6);
					
					result.add(file);
				}
			}
		}
		
		return result;
	}
	
	
	public
	@Override
	void close()
	throws SQLException
	{
		// Closing the wrapper closes the JDBC connection, which lets callers use it in
		// try-with-resources.
		this.connection.close();
	}

}
