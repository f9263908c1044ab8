/*
 * Capability checks and actions that the table's controller offers for entries: filter, refresh,
 * forget and edit support flags, plus include, exclude, remove, clear, forget, node refresh and
 * network volume editing.
 */
package com.jalvelio.ui.files;

import java.util.List;

interface FilesUiTableActionsController {

	boolean isFiltersSupported();

	boolean isFilterManagementSupported();

	boolean isRefreshSupported();

	boolean isForgetSupported();

	boolean isEditSupported();

	boolean mayForget(final List<FilesUiTableEntry> entries);

	void forget(final List<FilesUiTableEntry> entries);

	void refresh(final FilesUiNode node);

	void include(final List<FilesUiTableEntry> entries);

	void exclude(final List<FilesUiTableEntry> entries);

	void remove(final List<FilesUiTableEntry> entries);

	void clear(final List<FilesUiTableEntry> entries);

	void editNetworkVolume(final FilesUiNode entry);
}
