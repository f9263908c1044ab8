/*
 * Row data a table entry exposes to columns, renderers and sorters: path, name, colors, image,
 * badges, dates, size and type, plus visitor dispatch.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.TreePath;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.model.TreeUiRule;

import java.awt.Color;
import java.util.List;
import java.util.OptionalLong;

interface FilesUiTableEntry extends FilesUiEntry {

	TreePath getPath();

	UiText getName();

	Color getForegroundColor(final boolean selected);

	UiImage getImage();

	List<FilesUiBadge> getBadges();

	TreeUiRule getRule();

	OptionalLong getLastModified();

	OptionalLong getSize();

	UiText getTypeInfo();

	@SuppressWarnings("EnumEnumInstance")
	enum TableEntryType {
		NODE, ITEM
	}

	TableEntryType getTableEntryType();

	UiText getToolTipText();

	@Override
	void treeAttach(final FilesUiTreeEntry parent, final FilesUiTreeCallback callback);

	void accept(final FilesUiTableEntryVisitor visitor);
}
