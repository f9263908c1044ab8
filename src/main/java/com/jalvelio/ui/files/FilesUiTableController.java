/*
 * Controller the table calls for navigation, toggling, context menus and tooltips, in addition to
 * the entry actions it extends.
 */
package com.jalvelio.ui.files;

import com.jalvelio.ui.UiText;

import java.util.List;

interface FilesUiTableController extends FilesUiTableActionsController {

	void setView(final FilesUiTableView view);

	void navigateTo(final FilesUiTableEntry entry);

	@SuppressWarnings("EnumEnumInstance")
	enum ToggleMode {
		INCLUDE, EXCLUDE, ALL
	}

	void toggle(final List<FilesUiTableEntry> entries, final ToggleMode toggleMode);

	void showTableContextMenu(final int xpos, final int ypos, final List<FilesUiTableEntry> entries);

	UiText getToolTipText(final FilesUiTableEntry entry);
}
