/*
 * Notifications from an attached tree entry to the table model: a whole refresh, one child row, or
 * a reload.
 */
package com.jalvelio.ui.files;

interface FilesUiTableCallback {

	void onStateChanged(final FilesUiTreeEntry entry);

	void onChildStateChanged(final FilesUiEntry entry);

	void onStructureChanged(final FilesUiTreeEntry entry);
}
