package com.jalvelio.util.file;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file copier.
 * 
 * @see FileIterationCallback
 */
public class DirCopier
{
	private final File sourceDirectory;
	private final File targetDirectory;
	private final FileFilter filter;
	private final boolean recurse;
	private final FileIterationCallback callback;

	/**
	 * Construct with its parameters.
	 * 
	 * @param sourceDirectory
	 * @param targetDirectory
	 * @param filter
	 * @param recurse
	 * @param callback Informed of every copied file and directory. Can be <code>null</code>.
	 */
	public DirCopier(File sourceDirectory, File targetDirectory, FileFilter filter, boolean recurse,
		FileIterationCallback callback)
	{
		this.sourceDirectory = sourceDirectory;
		this.targetDirectory = targetDirectory;
		this.filter = filter;
		this.recurse = recurse;
		this.callback = callback;
	}

	/**
	 * Copy data from the provided <code>in</code> stream to the <code>out</code> stream.
	 * 
	 * @param in The input stream to read the data from.
	 * @param out The stream to write the data into.
	 * @param buf A buffer. Can be <code>null</code> to automatically create one internally.
	 * @throws IOException
	 */
	private static void copyStream(InputStream in, OutputStream out, byte[] buf) throws IOException
	{
		if(buf == null)
			buf = new byte[4096];
		int len;
		while((len = in.read(buf)) > -1)
			out.write(buf, 0, len);
		out.flush();
	}

	/**
	 * Copy data from a source file to a target file.
	 * 
	 * @param source The source file.
	 * @param target The target file.
	 * @param buf A buffer. Can be <code>null</code> to automatically create one internally.
	 * @throws IOException
	 */
	private static void copyFile(File source, File target, FileIterationCallback callback, byte[] buf) throws IOException
	{
		// The callback hears of the file before it is opened, so it is also told of files whose
		// copy then fails.
		if(callback != null)
			callback.handleFile(source);
		// An existing target file is truncated and overwritten.
		try(FileInputStream in = new FileInputStream(source); FileOutputStream out = new FileOutputStream(target))
		{
			copyStream(in, out, buf);
		}
	}

	/**
	 * Copies sourceDir into destDir. A directory whose path equals the overall target is skipped,
	 * so a target inside the source is not copied into itself endlessly. File.equals compares path
	 * strings, so another spelling of the same directory is not caught.
	 */
	private void copyDirectory(File sourceDir, File destDir) throws IOException
	{
		// Target directory is contained in the source directory. Do nothing.
		if(sourceDir.equals(targetDirectory))
			return;

		// Inform callback of the directory.
		if(callback != null)
			callback.handleFile(sourceDir);

		// Create destination directory, if it does not exist yet.
		if(!destDir.exists())
			destDir.mkdir();

		// List all subordinate files and directories.
		File[] children = null;
		// The filter also applies to directories: a rejected directory is neither created nor
		// descended into.
		if(filter == null)
			children = sourceDir.listFiles();
		else
			children = sourceDir.listFiles(filter);

		// Source directory could not be listed.
		if(children == null)
			return;

		// Prepare a buffer that can be used for all copying tasks.
		byte[] buf = new byte[4096];

		// Loop all files.
		for(int i = 0; i < children.length; i++)
		{
			String name = children[i].getName();
			File destChild = new File(destDir, name);
			if(children[i].isDirectory())
			{
				// Without recurse, subdirectories are skipped entirely, not created empty.
				if(recurse)
					copyDirectory(children[i], destChild);
			}
			else
				copyFile(children[i], destChild, callback, buf);
		}
	}

	/**
	 * Start the copying.
	 * 
	 * @throws IOException
	 */
	public void copy() throws IOException
	{
		// If the source equals the target, nothing is copied.
		copyDirectory(sourceDirectory, targetDirectory);
	}
}
