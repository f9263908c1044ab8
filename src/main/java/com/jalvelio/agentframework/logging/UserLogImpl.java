/*
 * Writes a per-run, human-readable log of errors, warnings and messages to a UTF-8 text file, and
 * prunes old log files. The constructor resolves the directory, which is a common log directory or
 * a subdirectory named by a non-default backup set's GUID, and opens the file for the given date
 * and extension. Each log call formats one line as a localized prefix, a timestamp and the text.
 * The synchronized methods share one buffer and one writer. Errors always flush. Other lines flush
 * only when the LOG_FLUSH setting is true. After close, lines are silently dropped.
 */
package com.jalvelio.agentframework.logging;

import com.jalvelio.agentframework.backupsets.BackupSetId;
import com.jalvelio.agentframework.backupsets.BackupSetIdUtils;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.shared.logs.Logs;
import com.jalvelio.util.file.DirIterator;
import com.jalvelio.util.file.DirIteratorFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple logging class for messages and errors that accumulate while the program is running.
 * A new log file with the given extension is created each time this class is initialized.
 * Messages and errors will be logged to the file whenever the log method is called.
 * The log will be flushed to disk every time an error is logged.
 */
public class UserLogImpl implements UserLog {

	/**
	 * Problems with the log file itself and logged throwables go here, never into the user log
	 * file.
	 */
	private final static Logger LOGGER = LoggerFactory.getLogger(UserLogImpl.class);

	public static final String HEALTH_CHECK_SUFFIX = ".hlog";

	/**
	 * These are keys looked up in the log message bundle to get the localized line prefixes.
	 */
	public static final String ERROR_TAG = "L_Error";
	public static final String MESSAGE_TAG = "L_Message";
	public static final String WARNING_TAG = "L_Warning";

	private final boolean flushOnLog;
	private final Writer fw;
	/**
	 * Reused for every line; it is only touched inside synchronized methods, so concurrent callers
	 * take turns.
	 */
	final private StringBuffer sbuf;
	/**
	 * SimpleDateFormat holds mutable state; it is only used under the same lock as sbuf.
	 */
	final private DateFormat timestampFormat;
	final private String localErrorPrefix;
	final private String localWarningPrefix;
	final private String localMessagePrefix;

	/**
	 * Set only after a successful flush and close, so a failed close can be retried.
	 */
	private boolean closed;

	public UserLogImpl(MessageBundle mainMessages, MessageBundle logMessages, UserSettings userSettings, Date logDate, String ext)
	        throws IOException {
		this(mainMessages, logMessages, userSettings, BackupSetIdUtils.getDefaultInstance(), logDate, ext);
	}

	/**
	 * FileOutputStream truncates an existing file, so a second log opened with the same date
	 * string and extension replaces the earlier one. A null backupSet is treated as the default
	 * set.
	 */
	public UserLogImpl(MessageBundle mainMessages, MessageBundle logMessages, UserSettings userSettings, BackupSetId backupSet,
			Date logDate, String ext) throws IOException {
		localErrorPrefix = logMessages.getString(ERROR_TAG);
		localWarningPrefix = logMessages.getString(WARNING_TAG);
		localMessagePrefix = logMessages.getString(MESSAGE_TAG);
		sbuf = new StringBuffer();
		backupSet = backupSet != null ? backupSet : BackupSetIdUtils.getDefaultInstance();
		File logDir = getLogDir(userSettings, backupSet);
		// The result of mkdirs is not checked; if the directory still cannot be created, opening
		// the stream throws.
		if(!logDir.exists()) {
			logDir.mkdirs();
		}
		File logFile = getLogFile(logDir, logDate, ext);
		fw = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(logFile)), "UTF-8");
		closed = false;
		timestampFormat = getTimestampFormat(mainMessages, userSettings);
		flushOnLog = userSettings.getBoolean(UserSetting.LOG_FLUSH.getKey(), false);
	}

	/**
	 * Uses the date-and-time pattern when LOG_INCLUDEDATE is true, otherwise the time-only one.
	 * Any failure, such as a missing key or a bad pattern, falls back to the default locale's
	 * medium time format.
	 */
	private  DateFormat getTimestampFormat(MessageBundle mainMessages, UserSettings userSettings) {
		try {
			String pattern = mainMessages.getString(userSettings.getBoolean(UserSetting.LOG_INCLUDEDATE.getKey(), false) ? "log_date_time_format" : "log_time_format");
			return new SimpleDateFormat(pattern);
		} catch(Exception e) {
			return DateFormat.getTimeInstance(DateFormat.MEDIUM);
		}
	}

	/**
	 * A null or default set yields the common LOG_DIR; any other set yields LOG_DIR/<guid>.
	 */
	public static File getLogDir(UserSettings userSettings, BackupSetId backupSetId) {
		String commonLogDir = UserSetting.LOG_DIR.getString(userSettings);
		File logDir;
		if (backupSetId == null || backupSetId.isDefaultBackupSet()) {
			logDir = new File(commonLogDir);
		} else {
			logDir = new File(commonLogDir, backupSetId.getGUID().toString());
		}
		return logDir;
	}

	/**
	 * The extension is appended verbatim, so it must include its dot; ".log" gives
	 * "<dateStr>.log".
	 */
	public static File getLogFile(File logDir, Date logDate, String ext) {
		String dateStr = Logs.getLogDate(logDate.toInstant());
		return new File(logDir, dateStr + ext);
	}

	/**
	 * Age is computed in fractional days, and a file goes only when its age is strictly greater
	 * than days. With days=7, a file 7.5 days old is deleted but one exactly 7 days old is kept.
	 * The scan uses Files.LOG_DIR, not the LOG_DIR user setting.
	 */
	public static void deleteOlderThan(int days) throws IOException {
		long millisInDay = 86400000;
		File logDir = Files.getFile(Files.LOG_DIR);
		DirIterator it;
		// First pass covers only files directly in the log directory.
		it = DirIteratorFactory.createIterator(logDir.getAbsolutePath(), "*.*log", false);
		try {
			while(it.hasMoreFiles()) {
				File f = it.nextFile().getFile();
				if(f.isFile()) {
					Date modifiedDate = new Date(f.lastModified());
					Date now = new Date();
					double delta = now.getTime() - modifiedDate.getTime();
					if(delta / millisInDay > days) {
						f.delete();
					}
				}
			}
		} finally {
			it.close();
		}
		// Second pass visits subdirectories; a name that UUID.fromString rejects is skipped, so
		// other folders are left alone.
		it = DirIteratorFactory.createIterator(logDir.getAbsolutePath(), "*", false);
		try {
			while(it.hasMoreFiles()) {
				File dir = it.nextFile().getFile();
				if(!dir.isDirectory()) continue;
				// only backup set directories are named by GUID
				try {
					UUID.fromString(dir.getName());
				} catch(IllegalArgumentException e) {
					continue;
				}
				DirIterator bsit = DirIteratorFactory.createIterator(dir.getAbsolutePath(), "*.*log", false);
				try {
					while(bsit.hasMoreFiles()) {
						File f = bsit.nextFile().getFile();
						if(f.isFile()) {
							Date modifiedDate = new Date(f.lastModified());
							Date now = new Date();
							double delta = now.getTime() - modifiedDate.getTime();
							if(delta / millisInDay > days) {
								f.delete();
							}
						}
					}
				} finally {
					bsit.close();
				}
				// list returns null on an I/O error, and delete is then attempted as well; delete
				// only removes an empty directory.
				String[] contents = dir.list();
				if(contents == null || contents.length == 0) {
					dir.delete();
				}
			}
		} finally {
			it.close();
		}
	}

	@Override
	public synchronized void close() {
		if(closed) {
			return;
		}
		try {
			fw.flush();
			fw.close();
			closed = true;
		} catch(final InterruptedIOException ex) {
			LOGGER.debug("Closing log interrupted.", ex);
			// Restores the interrupt flag that the interrupted I/O consumed, so callers can still
			// see it.
			Thread.currentThread().interrupt();
		} catch(final IOException io) {
			LOGGER.debug("IOException", io);
		}
	}

	@Override
	public synchronized void flush() {
		try {
			fw.flush();
		} catch(final InterruptedIOException ex) {
			LOGGER.debug("Flushing log interrupted.", ex);
			Thread.currentThread().interrupt();
		} catch(final IOException io) {
			LOGGER.debug("IOException", io);
		}
	}

	@Override
	public final void logError(final String message) {
		logError(message, null);
	}

	/**
	 * @param throwable can be null
	 */
	@Override
	public final synchronized void logError(final String message, final Throwable throwable) {
		sbuf.setLength(0);
		sbuf.append(localErrorPrefix);
		sbuf.append(" ");
		sbuf.append(timestampFormat.format(new Date()));
		sbuf.append(" ");
		sbuf.append(message);

		writeln(sbuf.toString());

		if(throwable != null) {
			if(System.getProperty("a5bp.service") != null) {
				Logger logger = LoggerFactory.getLogger("errorlog");
				logger.error(message, throwable);
			} else {
				LOGGER.warn("Exception", throwable);
			}
		}
		try {
			if(!closed) {
				fw.flush();
			}
		} catch(final InterruptedIOException ex) {
			LOGGER.debug("Flushing log interrupted.", ex);
			Thread.currentThread().interrupt();
		} catch(final IOException io) {
			LOGGER.debug("IOException", io);
		}
	}

	@Override
	public final synchronized void logMessage(final String message) {
		sbuf.setLength(0);
		sbuf.append(localMessagePrefix);
		sbuf.append(" ");
		sbuf.append(timestampFormat.format(new Date()));
		sbuf.append(" ");
		sbuf.append(message);
		writeln(sbuf.toString());
	}

	@Override
	public final synchronized void logWarning(final String message) {
		sbuf.setLength(0);
		sbuf.append(localWarningPrefix);
		sbuf.append(" ");
		sbuf.append(timestampFormat.format(new Date()));
		sbuf.append(" ");
		sbuf.append(message);
		writeln(sbuf.toString());
	}

	/**
	 * Callers must hold the instance lock because fw and closed are shared. Lines end with CRLF,
	 * and write failures are logged at debug and swallowed.
	 */
	private void writeln(final String message) {
		if(closed) {
			return;
		}
		try {
			fw.write(message);
			fw.write("\r\n");
			if(flushOnLog) {
				fw.flush();
			}
		} catch(final InterruptedIOException ex) {
			LOGGER.debug("Writing log message interrupted.", ex);
			Thread.currentThread().interrupt();
		} catch(final IOException io) {
			LOGGER.debug("IOException", io);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			close();
		} finally {
			super.finalize();
		}
	}

}
