package com.jalvelio.agentframework.selection;

import com.jalvelio.util.file.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used for scanning a folder asynchronously. The scanner may report batches of
 * files at a time. Use FileScanListener to get the batches of files.
 * 
 */
public class FileScanner implements Runnable {

	private static final Logger LOGGER = LoggerFactory.getLogger(FileUtils.class);

	/**
	 * A scanner will deliver at least this many files
	 */
	private static final int MIN_BATCH_SIZE = 10;

	/**
	 * This is the default number of files to scan per delivery to listener
	 */
	private static final int DEFAULT_BATCH_SIZE = 40;

	/**
	 * The folder being scanned
	 */
	protected final File folder;

	/**
	 * The listener receiving files being scanned.
	 */
	protected final FileScanListener listener;

	/**
	 * The number of files to cache
	 */
	protected final int batchSize;

	/**
	 * Used for caching all scanned files.
	 */
	private final Set<File> all = new HashSet<File>();

	/**
	 * Used for caching files being scanned while they are being scanned (that
	 * is, until the buffer gets full).
	 */
	private List<File> buffer;

	private boolean terminated;

	/**
	 * Default constructor. If the listener is null, a dummy listener is
	 * selected. If the batch size is small, MIN_BATCH_SIZE is used instead.
	 * 
	 * @param folder
	 *            the folder to scan
	 * @param listener
	 *            a listener for receiving file trees
	 * @param batchSize
	 *            the number of files to scan per delivery to listener
	 */
	FileScanner(File folder, FileScanListener listener, int batchSize) {
		this.folder = folder;
		// Wrapped so every delivered batch is also recorded in all, including batches from
		// FileScannerI scans that bypass add.
		this.listener = new FileScanListenerProxy(listener == null ? FileScannerUtil.DUMMY_LISTENER
				: listener);
		// Values of 0 or less use 40, values from 1 to 10 become 10, and larger values are kept;
		// for example, 5 gives 10.
		this.batchSize = batchSize > 0 ? batchSize > MIN_BATCH_SIZE ? batchSize
				: MIN_BATCH_SIZE : DEFAULT_BATCH_SIZE;
	}

	/**
	 * Called for each file being scanned. The buffer may get full during this
	 * call, which means that the listener will be notified. If an exception is
	 * thrown while an event is fired, then the scan is terminated.
	 */
	protected void add(File file) {
		// Once terminated, later files from the running listFiles call are dropped.
		if (terminated)
			return;
		if (buffer == null)
			buffer = new LinkedList<File>();
		buffer.add(file);
		// The proxy adds the same files again; the Set absorbs the duplicates.
		all.add(file);
		if (buffer.size() == batchSize) {
			try {
				FileScanEvent event = new FileScanEvent(this, folder, false,
						buffer);
				listener.filesScanned(event);
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
				terminate();
			} finally {
				// The list handed to the listener is replaced rather than cleared, so the listener
				// may keep it. This runs even if the listener throws.
				buffer = null;
			}
		}
	}

	/**
	 * Terminates the scan and deliver any buffered file(s) to listener.
	 */
	protected void terminate() {
		if (terminated)
			return;
		terminated = true;
		try {
			// buffer is null when the file count was an exact multiple of batchSize, so the final
			// event may carry no files.
			FileScanEvent event = new FileScanEvent(this, folder, true, buffer);
			listener.filesScanned(event);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		} finally {
			buffer = null;
		}
	}

	protected boolean accept(File file) {
		return true;
	}

	/**
	 * This method should not be called, as it will mess up the scanner
	 */
	protected void scan(FileScannerI scanner) {
		scanner.listFiles(new FileFilter() {
			public boolean accept(File file) {
				return true;
			}
		}, listener, batchSize);
	}

	/**
	 * Retrieves all scanned files. These may or may not still be cached.
	 * 
	 * @return all scanned files.
	 */
	public List<File> getFiles() {
		List<File> l = new LinkedList<File>();
		l.addAll(all);
		return l;
	}
	
	public final void run() {
		
		if (folder instanceof FileScannerI)
			((FileScannerI)folder).listFiles(null, listener, batchSize);
		else
			folder.listFiles(new AsyncFilter());
		
		// Always sends the final terminated event, even when nothing was scanned.
		terminate();

	}

	public String toString() {
		return all.size() + " files";
	}
	
	protected class AsyncFilter implements FileFilter {				
		public boolean accept(final File file) {
			add(file); return true;			
		}
	}
	
	private class FileScanListenerProxy implements FileScanListener {
		private final FileScanListener target;
		
		public FileScanListenerProxy(FileScanListener target) {
			
			this.target = target;
			
			// Stops a proxy wrapping another proxy, which would record files twice.
			if ((target instanceof FileScanListenerProxy))
				throw new IllegalArgumentException("It seems like there might be a recursive proxy");
		}

		public void filesScanned(FileScanEvent event) throws Exception {
			
			List<File> files = event != null ? event.getFiles() : null;
			
			// First... notify the listener of the event
			if (target != null)
				target.filesScanned(event);
			
			// Add files to "all" AFTER the listener has been notified
			if (files != null)
				all.addAll(files);
			
		}
		
	}
	
}
