package com.jalvelio.agentframework.selection;

/**
 * Listener for receiving file scans during a file system scan.
 * 
 */
public interface FileScanListener {

	/**
	 * Called when a batch of files have been scanned. If this is the last time
	 * this method is called during a scan, then a FileScanEvent will be
	 * delivered with its terminated (property) set to true.
	 * 
	 * @param event
	 *            an event object holding information about the scan
	 * @throws Exception
	 *             in order to terminate the scan
	 */
	void filesScanned(FileScanEvent event) throws Exception;

}
