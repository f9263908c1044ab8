/*
 * Callback carrying a single state-change notification for an entry.
 */
package com.jalvelio.ui.files;

interface FilesUiTableEntryCallback {

	void onStateChanged(final FilesUiEntry observer);
}
