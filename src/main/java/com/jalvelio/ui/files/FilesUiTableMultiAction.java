/*
 * Callback that takes a list of table entries in one call.
 */
package com.jalvelio.ui.files;

import java.util.List;

interface FilesUiTableMultiAction {

	void accept(final List<FilesUiTableEntry> entries);
}
