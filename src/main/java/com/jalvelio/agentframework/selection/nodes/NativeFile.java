package com.jalvelio.agentframework.selection.nodes;

import com.jalvelio.agentframework.logging.Logger;
import com.jalvelio.agentframework.selection.FileScanEvent;
import com.jalvelio.agentframework.selection.FileScanListener;
import com.jalvelio.agentframework.selection.FileScannerI;
import com.jalvelio.util.Cache;
import com.jalvelio.util.file.FileInfo;
import com.jalvelio.util.file.FileUtils;
import com.jalvelio.util.os.OperatingSystem;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.net.URI;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * File subclass that records size and attribute flags once, at construction. Listings come back
 * with forward slashes and as NativeFile entries.
 */
public class NativeFile extends File implements FileInfo, FileScannerI {

	/* Constant sizes/intervals */
	protected static final int DEFAULT_BATCH_SIZE = 20;
	protected static final long FIRST_INTERVAL_MS = 250L;
	protected static final long MAX_INTERVAL_MS = 2000L;
	protected static final double NEXT_INTERVAL_FACTOR = 1.5;
	/**
	 * Marks size or attribs as not read. length() and isLocked() fall back on it.
	 */
	protected static final long NOT_AVAILABLE = -1L;
	protected static final int MAX_ERRORS = 5;
	/* Supported file attribute flags */
	protected static final long ATTRIB_FOLDER       = 1;
	/**
	 * Flags are distinct bits combined by addition in getAttribs, so a hidden, locked folder gives
	 * 1 + 2 + 8 = 11.
	 */
	protected static final long ATTRIB_HIDDEN       = 2;
	protected static final long ATTRIB_LINK         = 4;
	protected static final long ATTRIB_LOCKED       = 8;
	/* Constants for count member */
	protected static final int NOT_SCANNED = -1;
	/**
	 * Negative counts are markers; a real child count is always zero or more.
	 */
	protected static final int HAS_CHILDREN = -2;

	/*
	 * Caches for parent files (by path) and for native file instances
	 * created from other file references.
	 */
	private static final Map<String, File> parentByNameCache = new Cache<String, File>(10);
	/**
	 * Keyed by the original File object, so a plain File converted twice maps to one NativeFile.
	 */
	private static final Map<File, NativeFile> nativeFileCache = new Cache<File, NativeFile>(10);
	
	private long handle;
	
	private final long size;
	protected final long attribs;
	
	private FileScanListener listener = null;
	private Logger logger;
	
	public String getParentPath() {
		return getParent();
	}
	
	/**
	 * Stays NOT_SCANNED for folders until listed. Non-folders get 0 in the constructor so they
	 * never need listing.
	 */
	protected int count = NOT_SCANNED;
	protected int folderCount = NOT_SCANNED;

	// Private constructors
	private NativeFile(String pathname, int split, FileInfo info)
	{
		// split is the index of the last separator. For "/a/b/c.txt" split is 4, the parent
		// resolves to cached "/a/b" and the child name is "c.txt".
		super(getCachedNativeParentFolder((File)null, pathname, split), createChildName(pathname, split));
		if (info == null)
			info = readFileInfo();
		this.size = (info != null) ? info.getFileSize() : NOT_AVAILABLE;
		this.attribs = getAttribs(info);
		if (info != null)
		{
			if (!info.isDirectory())
				this.count = 0;
		}
		else if (!isDirectory())
			this.count = 0;
	}
	
	private NativeFile(String parent, String filename, int split, FileInfo info)
	{
		// The parent string and the folder part of filename (up to split) are joined with '/'
		// before the cache lookup.
		super(getCachedCachedParentFolder(parent, filename, split), createChildName(filename, split));
		if (info == null)
			info = readFileInfo();
		this.size = (info != null) ? info.getFileSize() : NOT_AVAILABLE;
		this.attribs = getAttribs(info);
		if (!isDirectory())
			this.count = 0;
	}
	
	private NativeFile(File parent, String filename, int split, FileInfo info)
	{
		super(getCachedNativeParentFolder(parent, filename, split), createChildName(filename, split));
		if (info == null)
			info = readFileInfo();
		this.size = (info != null) ? info.getFileSize() : NOT_AVAILABLE;
		this.attribs = getAttribs(info);
		if (!isDirectory())
			this.count = 0;
	}
	
	public NativeFile(String pathname)
	{
		// Replacing '\\' with '/' keeps every index, and getFolderSplit checks both separators, so
		// the split from the raw path fits the normalized one.
		this(NativeFile.normalize(pathname), getFolderSplit(pathname), null);
	}

	public NativeFile(URI uri)
	{
		// Nothing is read here: size and attribs stay NOT_AVAILABLE, so length() asks File and
		// isLocked() is false.
		super(uri);
		this.size = NOT_AVAILABLE;
		this.attribs = NOT_AVAILABLE;
		if (!isDirectory())
			this.count = 0;
	}
	
	protected NativeFile(String parent, String child, FileInfo info)
	{
		this(
			NativeFile.normalize(parent),
			NativeFile.normalize(child),
			getFolderSplit(child),
			info
		);
	}
	
	protected NativeFile(File parent, String child, FileInfo info)
	{
		// A plain File parent is converted to a cached NativeFile first.
		this(
			getNativeParent(parent),
			normalize(child),
			getFolderSplit(child),
			info
		);
	}
	/**
	 * Attempts to fetch the parent folder from the cache if exists, otherwise adds it to the
	 * cache.
	 */
	private final static File getCachedNativeParentFolder(File parent, String name, int split)
	{
		// A "//" path keeps no parent. With no separator the given parent is used as is. A leading
		// slash means root "/" is the parent, except for "/" itself, which has none. Otherwise the
		// folder part is appended: parent "/home", name "a/b.txt", split 1 gives "/home/a".
		if (parent==null && name.startsWith("//"))
			// File is not intended to have a parent if it is a legacy URI path
			return null;
		else if (split<0)
			return getNativeParent(parent);
		else if (split==0)
		{
			if (parent!=null)
				return parent;
			else
			{
				if (name.length()==1)
					// Name only contains a slash, no parent exists (to prevent recursion)
					return null;
				else
					// Return root slash as parent
					return getCachedParentFile("/");
			}
		}
		else
		{
			if (parent!=null)
			{
				String path = com.jalvelio.util.file.FileUtils.normalizePath(parent.getAbsolutePath());
				int len = path.length();
				// Skips the extra slash when the parent already ends in one, so the root "/" plus
				// "a" gives "/a", not "//a".
				if (len>0 && path.charAt(len-1)!='/')
					return getCachedParentFile(path + '/' + name.substring(0, split));
				else
					return getCachedParentFile(path + name.substring(0, split));
			}
			else
				return getCachedParentFile(name.substring(0, split));
		}
	}

	/**
	 * Attempts to fetch the parent folder from the cache if exists, otherwise adds it to the
	 * cache.
	 */
	private final static File getCachedCachedParentFolder(String parent, String name, int split)
	{
		if (split<0)
			return getCachedParentFile(parent);
		else if (split==0)
		{
			if (parent!=null)
				return getCachedParentFile(parent);
			else
			{
				if (name.length()==1)
					// Name only contains a slash, no parent exists (to prevent recursion)
					return null;
				else
					// Return root slash as parent
					return getCachedParentFile("/");
			}
		}
		else
		{
			if (parent!=null)
				return getCachedParentFile(parent + "/"+ name.substring(0, split));
			else
				return getCachedParentFile(name.substring(0, split));
		}
	}
	
	/**
	 * Throws on null. The whole path is the name for "//" paths, paths without a separator and the
	 * one-character root.
	 */
	private final static String createChildName(String path, int split)
	{
		if (path==null)
			throw new IllegalArgumentException("No filename specified");
		else if (path.startsWith("//"))
			// Is legacy URI, use the entire path as name
			return path;
		else if (split<0)
			// No folder found
			return path;
		else if (path.length()==1)
			// Is root slash
			return path;
		else
			return path.substring(split+1);
	}
	
	/**
	 * Returns the same string, or null, when there is no backslash.
	 */
	public final static String normalize(String name)
	{
		if (name!=null && name.indexOf('\\') >= 0)
			// Paths are stored in Linux convention (forward slashes)
			return name.replace('\\', '/');
		else
			return name;
	}
	
	/**
	 * Rewrites the array in place. Null or empty input gives a new empty array, so listings passed
	 * through here are never null.
	 */
	protected final static String[] normalize(String[] names)
	{
		if (names==null || names.length==0)
			return new String[0];
		for (int i=0;i<names.length;i++)
			names[i] = normalize(names[i]);
		return names;
	}

	protected final File[] normalize(File[] files)
	{
		if (files==null || files.length==0)
			return new File[0];
		for (int i=0;i<files.length;i++)
			files[i] = NodeFactory.getInstance().toNativeFile(files[i]);
		return files;
	}
	
	/**
	 * Returns the cached native file for the specified path, creating and
	 * caching it if not yet present.
	 */
	private final static File getCachedParentFile(String path)
	{
		// A null or empty path means no parent.
		if (path==null || path.length()==0)
			return null;
		File result = parentByNameCache.get(path);
		if (result==null)
		{
			// The new file resolves its own parent through this cache, so ancestors are built in
			// turn: "/a/b" creates "/a", then "/", whose parent is null.
			result = NodeFactory.getInstance().createNativeFile(null, path, null);
			parentByNameCache.put(path, result);
		}
		return result;
		
	}
	
	/**
	 * Ensures that the specified file reference is a native file instance,
	 * caching converted instances.
	 */
	private static File getNativeParent(File file)
	{
		if (file==null || file instanceof NativeFile)
			return file;
		else
		{
			NativeFile result = nativeFileCache.get(file);
			if (result==null)
			{
				result = NodeFactory.getInstance().toNativeFile(file);
				nativeFileCache.put(file, result);
			}
			return result;
		}
	}
	
	/**
	 * Returns the later of the last '/' and the last '\\', or -1 when there is none. For
	 * "dir\\file" it is 3. A three-character "C:" volume root on volume-based systems returns -1,
	 * so the root stays one whole name.
	 */
	private static int getFolderSplit(String pathname)
	{
		// If the specified filename contains no slashes, then
		// the filename is just a name (no filepath specified) and the folder ID 
		// is missing (-1). 
		if (pathname==null)
			return -1;
		// Specifically handle "C:" constraint
		if (pathname.length()==3 && OperatingSystem.isVolumeBased() && pathname.charAt(1)==':')
			return -1;
		int result1 = pathname.lastIndexOf('/');
		int result2 = pathname.lastIndexOf('\\');
		return (result1>result2) ? result1 : result2;
	}
	
	public static boolean allowBackup(File file)
	{
		// Plain Files are checked by the platform class. Other platforms always allow.
		if (file instanceof NativeFile)
			return ((NativeFile)file).allowBackup();
		else if (OperatingSystem.isWindows())
			return Win32File.allowBackup(file);
		else if (OperatingSystem.isLinux())
			return LinuxFile.allowBackup(file);
		else if (OperatingSystem.isMac())
			return MacFile.allowBackup(file);
		return true;
	}
	
	/**
	 * Retrieves file information from the directory
	 */
	protected FileInfo readFileInfo()
	{
		return new FileInfo() {

			@Override
			public File getFile() {
				return NativeFile.this;
			}

			@Override
			public String getFileName() {
				return NativeFile.this.getFileName();
			}

			@Override
			public long getFileSize() {
				return NativeFile.super.length();
			}

			@Override
			public String getPath() {
				return NativeFile.this.getPath();
			}

			@Override
			public String getParentPath() {
				return NativeFile.this.getParentPath();
			}

			@Override
			public boolean isDirectory() {
				return NativeFile.this.isDirectory();
			}
			
			@Override
			public boolean isHidden() {
				return NativeFile.this.isHidden();
			}

			@Override
			public boolean isLink() {
				return NativeFile.this.isLink();
			}

			@Override
			public boolean isJunctionPoint() {
				return NativeFile.this.isJunctionPoint();
			}

			@Override
			public boolean isSpecialFile() {
				return NativeFile.this.isSpecialFile();
			}

			@Override
			public boolean isLocked() {
				return NativeFile.this.isLocked();
			}

			@Override
			public long getLastModified() {
				return NativeFile.this.getLastModified();
			}
			
		};
	}
	
	/**
	 * Returns the native file handle for this file.
	 */
	protected long getHandle()
	{
		return this.handle;
	}

	public boolean isLink()
	{
		return false;
	}

	public boolean isJunctionPoint()
	{
		return false;
	}

	public boolean isSpecialFile()
	{
		return false;
	}
	
	public boolean allowBackup()
	{
		// Links are never backed up.
		return !isLink();
	}
	
	protected final static long getAttribs(FileInfo fileInfo)
	{
		if (fileInfo==null)
			return NOT_AVAILABLE;
		long result = 0L;
		if (fileInfo.isDirectory())
			result += ATTRIB_FOLDER;
		if (fileInfo.isHidden())
			result += ATTRIB_HIDDEN;
		if (fileInfo.isLink())
			result += ATTRIB_LINK;
		if (fileInfo.isLocked())
			result += ATTRIB_LOCKED;
		return result;
		
	}
	
	@Deprecated
	protected FileScanListener getFileScanListener()
	{
		return listener;
	}
	
	@Deprecated
	protected void fireFilenameScanTrigger(boolean done, String... files)
	{
		fireFilenameScanTrigger(this.listener, done, files);
	}

	/**
	 * Returns without an event when there is no listener, or when there are no files and done is
	 * false. An empty final event still fires so the listener sees completion. Exceptions from the
	 * listener are logged only when logger is set and never reach the caller; Errors still
	 * propagate.
	 */
	protected void fireFilenameScanTrigger(FileScanListener listener, boolean done, String... files)
	{
		// Do not fire events without a listener
		if (listener==null)
			return;
		// Do not send a trigger when none have been scanned and done is undefined
		else if ((files==null || files.length==0) && !done)
			return;
		FileScanEvent event = new FileScanEvent(this, this, done, files);
		try {
			listener.filesScanned(event);
		}
		catch (Exception e)
		{
			// Catch any exception, except VM errors and etc.
			if (logger!=null)
				logger.logError("File scan listener caused an exception", e);
		}
	}

	@Deprecated
	protected void fireFilenameScanTrigger(boolean done, List<String> files)
	{
		fireFilenameScanTrigger(this.listener, done, files);
	}

	protected void fireFilenameScanTrigger(FileScanListener listener, boolean done, List<String> files)
	{
		// Do not fire events without a listener
		if (listener==null)
			return;
		// Do not send a trigger when none have been scanned and done is undefined
		else if ((files==null || files.size()==0) && !done)
			return;
		FileScanEvent event = new FileScanEvent(this, this, done, files.toArray(new String[files.size()]));
		try {
			listener.filesScanned(event);
		}
		catch (Exception e)
		{
			// Catch any exception, except VM errors and etc.
			if (logger!=null)
				logger.logError("File scan listener caused an exception", e);
		}
	}

	@Deprecated
	protected void fireFileScanTrigger(boolean done, File... files)
	{
		fireFileScanTrigger(this.listener, done, files);
	}
	
	protected void fireFileScanTrigger(FileScanListener listener, boolean done, File... files)
	{
		// Do not fire events without a listener
		if (listener==null)
			return;
		// Do not send a trigger when none have been scanned and done is undefined
		else if ((files==null || files.length==0) && !done)
			return;
		FileScanEvent event = new FileScanEvent(this, this, done, Arrays.asList(files));
		try {
			listener.filesScanned(event);
		}
		catch (Exception e)
		{
			// Catch any exception, except VM errors and etc.
			if (logger!=null)
				logger.logError("File scan listener caused an exception", e);
		}
	}

	@Deprecated
	protected void fireFileScanTrigger(boolean done, List<File> files)
	{
		fireFileScanTrigger(this.listener, done, files);
	}

	protected void fireFileScanTrigger(FileScanListener listener, boolean done, List<File> files)
	{
		// Do not fire events without a listener
		if (listener==null)
			return;
		// Do not send a trigger when none have been scanned and done is undefined
		else if ((files==null || files.size()==0) && !done)
			return;
		FileScanEvent event = new FileScanEvent(this, this, done, files);
		try {
			listener.filesScanned(event);
		}
		catch (Exception e)
		{
			// Catch any exception, except VM errors and etc.
			if (logger!=null)
				logger.logError("File scan listener caused an exception", e);
		}
	}

	/**
	 * Ignored for non-folders and null. Re-adding the same or an equal listener is a no-op; a
	 * different one throws IllegalStateException.
	 */
	@Deprecated
	public void addFileScanListener(FileScanListener listener)
	{
		// Do not add listener to non-folder objects
		if (!isDirectory())
			return;
		else if (listener == null)
			return;
		// Allow adding a single listener to a folder
		else if (this.listener!=null && this.listener != listener && !this.listener.equals(listener))
			throw new IllegalStateException("A listener has already been added to this file instance");
		this.listener = listener;
	}
	
	@Deprecated
	public void removeFileScanListener(FileScanListener listener)
	{
		// Do not remove listener from non-folder objects
		if (!isDirectory())
			return;
		else if (this.listener!=null && (this.listener == listener || this.listener.equals(listener)))
			this.listener = null;
	}
	
	/**
	 * Lists all the filesystem roots that can be backed up
	 */
	public static File[] listRoots()
	{
		return listBackupRoots();
	}
	
	/**
	 * Keeps only roots FileUtils.isBackupDrive accepts. Returns an empty array, never null.
	 */
	public static NativeFile[] listBackupRoots()
	{
		File[] roots = File.listRoots();
		if (roots==null || roots.length==0)
			return new NativeFile[0];
		else
		{
			List<NativeFile> result = new LinkedList<NativeFile>();
			for (int i=0;i<roots.length;i++)
			{
				if (FileUtils.isBackupDrive(roots[i].getPath()))
					result.add(NodeFactory.getInstance().toNativeFile(roots[i]));
			}
			return result.toArray(new NativeFile[result.size()]);
		}
	}
	

	public String[] list()
	{
		// Use the batched version of list
		String[] result = list(null);
		// The unfiltered list sets count exactly. Filtered lists below only raise it with max,
		// since they can return fewer names than the folder holds.
		count = (result!=null) ? result.length : 0;
		return result;
	}

	public String[] list(FilenameFilter filter)
	{
		// Use the batched version of list
		return list(filter, null, DEFAULT_BATCH_SIZE);
	}

	public String[] list(FilenameFilter filter, FileScanListener listener, int batchSize)
	{
		String[] result = normalize((filter!=null) ? super.list(filter) : super.list());
		fireFilenameScanTrigger(listener, true, result);
		count = Math.max(count, (result!=null) ? result.length : 0);
		return result;
	}
	
	public File[] listFiles()
	{
		File[] result = listFiles((FileFilter)null);
		count = (result!=null) ? result.length : 0;
		return result;
	}
	
	public File[] listFiles(FileFilter filter)
	{
		File[] result = normalize((filter!=null) ? super.listFiles(filter) : super.listFiles());
		// A null listener means no event is sent.
		fireFileScanTrigger(null, true, result);
		count = Math.max(count, (result!=null) ? result.length : 0);
		return result;
		
	}
	
	public void listFiles(FileFilter filter, FileScanListener listener, int batchSize)
	{
		File[] result = normalize((filter!=null) ? super.listFiles(filter) : super.listFiles());
		fireFileScanTrigger(listener, true, result);
		count = Math.max(count, (result!=null) ? result.length : 0);
	}

	public long length()
	{
		// Uses the size read at construction unless it is negative.
		if (this.size<0 || this.size==NOT_AVAILABLE)
			return super.length();
		else
			return this.size;
	}
	
	public File getFile() {
		return this;
	}

	public String getFileName() {
		return getName();
	}

	public long getFileSize() {
		return length();
	}

	public boolean isLocked() {
		// Unknown attributes count as not locked.
		return (this.attribs != NOT_AVAILABLE) ? ((this.attribs & ATTRIB_LOCKED) != 0) : false;
	}

	protected boolean checkHasChildren() {
		// list() is never null here, because normalize turns null into an empty array.
		count = list().length;
		return (count>0);
	}

	protected boolean checkHasSubFolders() {
		for (File f : listFiles())
		{
			if (f.isDirectory())
				return true;
		}
		return false;
	}

	public long getLastModified() {
		return lastModified();
	}
	
}
