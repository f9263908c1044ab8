package com.jalvelio.util.file;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;

import org.apache.log4j.Logger;

/**
 * Easy file update with backup and rollback.
 * <p>
 * This class implements a save way to write data or update a file. In case of error a rollback to the state before updating is possible.
 * </p>
 * <p>
 * Example. Writing data to the file '/etc/myapp/settings.dat'
 * <ul>
 * <li>Create a temporary file '/etc/myapp/settings3242347891281.tmp'</li>
 * <li>Write the data to the temporary file</li>
 * <li>Create a temporary file '/etc/myapp/settings3242347891282.bak'</li>
 * <li>Rename or copy the old file '/etc/myapp/settings.dat' to the temporary file '/etc/myapp/settings3242347891282.bak'</li>
 * <li>Rename or copy the temporary file '/etc/myapp/settings3242347891281.tmp' over the old file '/etc/myapp/settings.dat'</li>
 * <li>Delete the temporary file '/etc/myapp/settings3242347891281.tmp' (if it still exists)</li>
 * <li>Delete the backup file '/etc/myapp/settings3242347891282.bak'</li>
 * </ul>
 * In case of errors the backup is restored.
 * </p>
 */
public class FileTemplate
{
	/** Logger object. */
	private static final Logger log = Logger.getLogger(FileTemplate.class);

	/**
	 * Write raw binary data to file.
	 * 
	 * @param target The target file path. Will be created if it not yet exists. If it already exists then it will be replaced.
	 * @param data The data to write to the file.
	 * @throws IOException In case of any error.
	 */
	public void writeData(File target, byte[] data) throws IOException
	{
		File parentOfTargetFile = target.getParentFile();
		String prefix = createPrefix(target);
		// The temporary file is created in the target's own directory so that the final rename
		// stays on one file system. With a null suffix it ends in ".tmp". A target with no parent
		// path puts it in the default temporary directory.
		File temporaryTargetFile = File.createTempFile(prefix, null, parentOfTargetFile);
		try
		{
			Files.write(temporaryTargetFile.toPath(), data);
		}
		catch(IOException ex)
		{
			// The target is not touched yet, so removing the partial temporary file leaves
			// everything as before.
			tryDelete(temporaryTargetFile);
			throw ex;
		}

		// update removes the temporary file on success and on failure.
		if(!update(target, temporaryTargetFile))
			throw new IOException("Failed to update file '" + target.getAbsolutePath() + "'.");
	}

	/**
	 * Serialize a Java object.
	 * 
	 * @param target The target file path. Will be created if it not yet exists. If it already exists then it will be replaced.
	 * @param object The object to serialize.
	 * @throws IOException In case of any error.
	 */
	public void writeObject(File target, Object object) throws IOException
	{
		File parentOfTargetFile = target.getParentFile();
		String prefix = createPrefix(target);
		File temporaryTargetFile = File.createTempFile(prefix, null, parentOfTargetFile);
		try
		{
			implWriteObject(temporaryTargetFile, object);
		}
		catch(IOException ex)
		{
			tryDelete(temporaryTargetFile);
			throw ex;
		}

		if(!update(target, temporaryTargetFile))
			throw new IOException("Failed to update file '" + target.getAbsolutePath() + "'.");
	}

	/**
	 * Serialize a Java object.
	 * 
	 * @param target The target file path. Will be created if it not yet exists. If it already exists then it will be replaced.
	 * @param object The object to serialize.
	 * @throws IOException In case of any error.
	 */
	private void implWriteObject(File target, Object object) throws IOException
	{
		try(FileOutputStream fos = new FileOutputStream(target))
		{
			// The ObjectOutputStream writes its stream header on construction, so even an empty or
			// failing write leaves bytes in the file.
			try(ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(fos)))
			{
				os.writeObject(object);
				os.flush();
			}
		}
	}

	/**
	 * Serialize a Java object by calling a provided callback that writes directly to an object output stream.
	 * 
	 * @param target The target file path. Will be created if it not yet exists. If it already exists then it will be replaced.
	 * @param callback The callback that does the writing.
	 * @throws Exception In case of any error.
	 */
	public void writeObject(File target, ObjectOutputStreamCallback callback) throws Exception
	{
		File parentOfTargetFile = target.getParentFile();
		String prefix = createPrefix(target);
		File temporaryTargetFile = File.createTempFile(prefix, null, parentOfTargetFile);
		try
		{
			// Catching Exception also cleans up after runtime exceptions thrown by the callback.
			implWriteObject(temporaryTargetFile, callback);
		}
		catch(Exception ex)
		{
			tryDelete(temporaryTargetFile);
			throw ex;
		}

		if(!update(target, temporaryTargetFile))
			throw new IOException("Failed to update file '" + target.getAbsolutePath() + "'.");
	}

	/**
	 * Serialize a Java object by calling a provided callback that writes directly to an object output stream.
	 * 
	 * @param target The target file path. Will be created if it not yet exists. If it already exists then it will be replaced.
	 * @param callback The callback that does the writing.
	 * @throws Exception In case of any error.
	 */
	private void implWriteObject(File target, ObjectOutputStreamCallback callback) throws Exception
	{
		try(FileOutputStream fos = new FileOutputStream(target))
		{
			try(ObjectOutputStream os = new ObjectOutputStream(new BufferedOutputStream(fos)))
			{
				callback.write(os);
				os.flush();
			}
		}
	}

	/**
	 * Write to file by calling a provided callback that writes directly via a character writer.
	 *
	 * @param target The target file path. Will be created if it not yet exists. If it already exists then it will be replaced.
	 * @param callback The callback that does the writing.
	 * @throws Exception In case of any error.
	 */
	public void writeObject(File target, WriterCallback callback) throws Exception
	{
		File parentOfTargetFile = target.getParentFile();
		String prefix = createPrefix(target);
		File temporaryTargetFile = File.createTempFile(prefix, null, parentOfTargetFile);
		try
		{
			implWriteObject(temporaryTargetFile, callback);
		}
		catch(Exception ex)
		{
			tryDelete(temporaryTargetFile);
			throw ex;
		}

		if(!update(target, temporaryTargetFile))
			throw new IOException("Failed to update file '" + target.getAbsolutePath() + "'.");
	}

	/**
	 * Write to file by calling a provided callback that writes directly via a character writer.
	 *
	 * @param target The target file path. Will be created if it not yet exists. If it already exists then it will be replaced.
	 * @param callback The callback that does the writing.
	 * @throws Exception In case of any error.
	 */
	private void implWriteObject(File target, WriterCallback callback) throws Exception
	{
		try(FileOutputStream fos = new FileOutputStream(target))
		{
			// The encoding is fixed to UTF-8, independent of the platform default.
			try(OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(fos), "UTF-8"))
			{
				callback.write(writer);
				writer.flush();
			}
		}
	}

	/**
	 * Create a prefix for a temporary file that has about the same name than the target file.
	 * <p>
	 * The prefix is generated from the file name of the provided file. The pattern is
	 * <ul>
	 * <li>If the last dot is at index 3 or later then use all characters before the last dot</li>
	 * <li>Otherwise use all characters</li>
	 * </ul>
	 * The prefix is padded with underscores to at least 3 characters.
	 * </p>
	 * <p>
	 * Examples:
	 * <ul>
	 * <li>color.txt -> color</li>
	 * <li>color -> color</li>
	 * <li>color.green.txt -> color.green</li>
	 * <li>ab -> ab_</li>
	 * </ul>
	 * </p>
	 *
	 * @param file The file to create a prefix for.
	 * @return The requested prefix.
	 */
	private String createPrefix(File file)
	{
		String name = file.getName();
		int extensionIndex = name.lastIndexOf('.');
		// Only a dot at index 3 or later is stripped, so stripping never leaves fewer than three
		// characters: ".bashrc" and "ab.txt" stay whole.
		if(extensionIndex >= 3)
			name = name.substring(0, extensionIndex);
		// File.createTempFile rejects prefixes shorter than three characters, so "a" becomes
		// "a__".
		for(int index = name.length(); index < 3; index++)
			name = name + '_';
		return name;
	}

	/**
	 * Try to create a backup of the provided file.
	 * 
	 * @param target The file to backup.
	 * @return Either <code>null</code> if no backup was created, or a valid file object. The backup also exists physically in the file system.
	 */
	File tryCreateBackup(File target)
	{
		// A target that does not exist yet needs no backup, and update then has nothing to
		// restore.
		if(!target.exists())
			return null;

		try
		{
			File parentFile = target.getParentFile();
			String prefix = createPrefix(target);
			File temporaryFile = File.createTempFile(prefix, ".bak", parentFile);

			// Make sure there is no physical file on the disk to avoid a failed renaming operation.
			tryDelete(temporaryFile);

			// Try to only rename the file.
			if(target.renameTo(temporaryFile))
				return temporaryFile;

			// Renaming failed. Copying keeps the original file in place, so tryOverwrite deletes
			// it before writing the new content.
			log.debug("Copying content of '" + target.getAbsolutePath() + "' to '" + temporaryFile.getAbsolutePath() + "'.");
			try
			{
				FileUtils.copyFile(target, temporaryFile);
			}
			catch(IOException ex)
			{
				log.warn("Copying '" + target.getAbsolutePath() + "' to '" + temporaryFile.getAbsolutePath() + "' failed.", ex);
				tryDelete(temporaryFile);
				return null;
			}

			return temporaryFile;
		}
		catch(IOException ex)
		{
			log.warn("Failed to create a backup of '" + target.getAbsolutePath() + "'.", ex);
			return null;
		}
	}

	/**
	 * Try to delete a file.
	 * 
	 * @param file The file to delete.
	 */
	void tryDelete(File file)
	{
		if(!file.exists())
			return;

		// A failed delete is only logged, never reported to the caller.
		if(!file.delete())
			log.warn("Failed to delete file '" + file.getAbsolutePath() + "'.");
	}

	/**
	 * Try to overwrite a file with another file.
	 * 
	 * @param oldFile The file to overwrite.
	 * @param newFile The new contents.
	 */
	boolean tryOverwrite(File oldFile, File newFile)
	{
		// The old file is removed first because renameTo onto an existing file fails on some
		// platforms. From here until the rename or copy succeeds, the target does not exist.
		tryDelete(oldFile);

		if(newFile.renameTo(oldFile))
			return true;

		log.debug("Failed to rename '" + newFile.getAbsolutePath() + "' to '" + oldFile.getAbsolutePath() + "'.");
		try
		{
			// The copy fallback leaves newFile on disk, and callers delete it afterwards.
			FileUtils.copyFile(newFile, oldFile);
		}
		catch(IOException ex)
		{
			log.warn("Failed to overwrite '" + oldFile.getAbsolutePath() + "' with '" + newFile.getAbsolutePath() + "'.");
			return false;
		}

		return true;
	}

	/**
	 * Try to replace a file and to create and restore a backup.
	 * 
	 * @param original
	 * @param updated
	 * @return <code>true</code> if updated, false in case of any error.
	 */
	boolean update(File original, File updated)
	{
		// If the backup was made by renaming, the target is absent from now until tryOverwrite
		// succeeds. A null backup means nothing can be restored on failure.
		File backupOfOriginal = tryCreateBackup(original);
		if(backupOfOriginal == null && original.exists())
		{
			tryDelete(updated);
			log.warn("No backup of target '" + original.getAbsolutePath() + "' could be created, target not updated.");
			return false;
		}

		// Succeeded, return.
		if(tryOverwrite(original, updated))
		{
			// Delete new no more used file.
			tryDelete(updated);

			// Delete backup.
			if(backupOfOriginal != null)
				tryDelete(backupOfOriginal);

			return true;
		}

		// Failed. Delete no more used new file.
		tryDelete(updated);
		log.warn("Failed to overwrite target '" + original.getAbsolutePath() + "' with update '" + updated.getAbsolutePath() + "'.");

		// Restore old file.
		if(backupOfOriginal != null)
		{
			log.warn("Restoring backup of target '" + original.getAbsolutePath() + "'.");
			// Restoring goes through tryOverwrite, so a renamed backup disappears and the
			// tryDelete below finds nothing. A copied backup is deleted there.
			if(!tryOverwrite(original, backupOfOriginal))
			{
				log.error("Restoring backup of target '" + original.getAbsolutePath() + "' failed and could be corrupt. Backup kept at '" + backupOfOriginal.getAbsolutePath() + "'.");
				return false;
			}

			// Delete backup.
			tryDelete(backupOfOriginal);
		}

		// Exit with error.
		return false;
	}
}
