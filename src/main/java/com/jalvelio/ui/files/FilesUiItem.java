/*
 * Represents one file or link leaf of the files tree and table, with a fixed path, modification
 * time, size, type and optional error, plus a parent link and a cached selection rule that can
 * change. The rule is fetched lazily from the shared FilesUiSelectionStateModel. include, exclude
 * and remove drop that cached rule, change the model, then tell the parent callback. Icon,
 * tooltip, type label and error text are derived from the rule, the file name and the error.
 * treeAttach must run before forget, since forget goes through the parent set there.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.TreePath;
import com.jalvelio.selection.SelectionItem;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.model.TreeUiRule;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.OptionalLong;

class FilesUiItem extends FilesUiBaseEntry implements FilesUiTableEntry {

	/**
	 * Only the type label differs between LINK and FILE; both use the same item icon set.
	 */
	enum Type {
		FILE,
		LINK
	}
	
	/**
	 * Each value has its own message resource in getErrorMessage; only META_ERROR, PROCESS_ERROR
	 * and SCAN_ERROR leave the row in normal color.
	 */
	public enum Error {
		OFFLINE,
		SCAN_ERROR,
		META_ERROR,
		PROCESS_ERROR,
		PROCESS_FATAL,
		SERVER_FATAL,
		UNKNOWN
	}
	
	private static final UiText FILE_TYPE_INFO = UiText.resource("ui.files.item.type.file");
	private static final UiText LINK_TYPE_INFO = UiText.resource("ui.files.item.type.link");

	private final TreePath path;
	private final OptionalLong lastModified;
	private final OptionalLong size;
	private final FilesUiSelectionStateModel stateModel;
	private final FilesUiImages images;
	private final Type type;
	private final Optional<Error> error;

	/**
	 * Stays empty until treeAttach gets a non-null callback, so state changes fired before then
	 * reach no listener.
	 */
	private Optional<FilesUiTableEntryCallback> parentCallback = Optional.empty();
	/**
	 * Cached answer from the state model for this item; null means the next getRule asks the model
	 * again.
	 */
	private TreeUiRule rule;
	private FilesUiTreeEntry parent;

	FilesUiItem(final TreePath path, final OptionalLong lastModified, final OptionalLong size, final FilesUiSelectionStateModel stateModel, final FilesUiImages images,
			final Type type, final Optional<Error> error) {
		this.path = path;
		this.lastModified = lastModified;
		this.size = size;
		this.stateModel = stateModel;
		this.images = images;
		this.type = type;
		this.error = error;
	}

	@Override
	public void treeAttach(final FilesUiTreeEntry parent, final FilesUiTreeCallback parentCallback) {
		this.parent = parent;
		this.parentCallback = Optional.ofNullable(parentCallback);
	}

	@Override
	public FilesUiTreeEntry getParent() {
		return parent;
	}

	@Override
	public TreePath getPath() {
		return path;
	}

	@Override
	public OptionalLong getLastModified() {
		return lastModified;
	}

	@Override
	public OptionalLong getSize() {
		return size;
	}

	public Type getType() {
		return type;
	}

	public Optional<Error> getError() {
		return error;
	}

	/**
	 * Grays out the row for OFFLINE, PROCESS_FATAL, SERVER_FATAL and UNKNOWN, but not for the
	 * scan, meta or process errors.
	 */
	@Override
	boolean isForegroundGrayedOut() {
		if (error.isPresent()) {
			switch (error.get()) {
			case OFFLINE:
			case PROCESS_FATAL:
			case SERVER_FATAL:
			case UNKNOWN:
				return true;
			case META_ERROR:
			case PROCESS_ERROR:
			case SCAN_ERROR:
				return false;
			}
		}

		// Every constant returns inside the switch, so this line is reached only when no error is
		// set, and it then yields false.
		return error.isPresent();
	}

	/**
	 * Asks the state model once and keeps the rule until resetState clears it.
	 */
	@Override
	public TreeUiRule getRule() {
		if (rule == null) {
			rule = stateModel.getItemSelectionState(this);
		}
		return rule;
	}

	@Override
	public TableEntryType getTableEntryType() {
		return TableEntryType.ITEM;
	}

	@Override
	public void resetState() {
		rule = null;
	}

	/**
	 * The cache is cleared before the model changes and the callback fires afterwards, so a
	 * listener that calls getRule reads the new rule, not the stale one.
	 */
	public void include() {
		resetState();
		stateModel.include(this);
		fireStateChanged();
	}

	public void exclude() {
		resetState();
		stateModel.exclude(this);
		fireStateChanged();
	}

	/**
	 * Removes this item's rule from the state model, with the same reset, change, notify order as
	 * include and exclude.
	 */
	public void remove() {
		resetState();
		stateModel.removeRule(this);
		fireStateChanged();
	}

	/**
	 * Delegates to the parent set by treeAttach; without a prior attach the parent is null and
	 * this throws NullPointerException.
	 */
	public void forget() {
		parent.forget(this);
	}

	private void fireStateChanged() {
		parentCallback.ifPresent(o -> o.onStateChanged(this));
	}

	@Override
	Optional<UiText> getErrorMessage() {
		// Empty when no error is set; otherwise the resource text for that error.
		return getError().map(this::getErrorMessage);
	}

	private UiText getErrorMessage(final Error error) {
		switch (error) {
		case SCAN_ERROR:
			return UiText.resource("ui.files.item.scan.error");
		case META_ERROR:
			return UiText.resource("ui.files.item.meta.error");
		case PROCESS_ERROR:
			return UiText.resource("ui.files.item.process.error");
		case OFFLINE:
			return UiText.resource("ui.files.item.offline");
		case PROCESS_FATAL:
			return UiText.resource("ui.files.item.process.fatal");
		case SERVER_FATAL:
			return UiText.resource("ui.files.item.server.fatal");
		case UNKNOWN:
			return UiText.resource("ui.files.item.error.unknown");
		}

		// Needed only because the compiler cannot see that the switch covers every constant; with
		// the current seven constants it is not reached.
		return UiText.resource("ui.files.item.error.unknown");
	}

	@Override
	public List<FilesUiBadge> getBadges() {
		return Collections.emptyList();
	}

	@Override
	public UiImage getImage() {
		switch (type) {
		case FILE:
		default:
			break;
		}
		// The image is chosen by the rule's result, so the icon follows the selection state.
		return images.item().getImage(getRule().getResult());
	}

	@Override
	public UiText getTypeInfo() {
		final String name = getPath().getName();
		// The extension is whatever follows the last dot, upper-cased with the English locale so
		// the result does not depend on the user's default locale; for example report.tar.gz gives
		// GZ.
		final int index = name.lastIndexOf(".");
		// A name with no dot gets the plain file or link label instead of an extension label.
		if (index == -1) {
			switch (getType()) {
			case LINK:
				return LINK_TYPE_INFO;
			case FILE:
				return FILE_TYPE_INFO;
			}
		}
		else {
			final String extension = name.substring(index + 1).toUpperCase(Locale.ENGLISH);
			switch (getType()) {
			case LINK:
				return UiText.resource("ui.files.item.type.extension.0.link", extension);
			case FILE:
				return UiText.resource("ui.files.item.type.extension.0.file", extension);
			}
		}
		return null;
	}

	@Override
	public UiText getToolTipText() {
		// The checks run in order, so a profile exclusion wins over a profile inclusion, and both
		// win over a user-global exclusion; every other rule gets the generic table tooltip.
		final TreeUiRule rule = getRule();
		if (rule.isExcludedByProfile()) {
			return UiText.resource("ui.files.item.profile.excluded");
		}
		if (rule.isIncludedByProfile()) {
			return UiText.resource("ui.files.item.profile.included");
		}
		if (rule.isExcludedByUserGlobal()) {
			return UiText.resource("ui.files.item.user.global.excluded");
		}
		return UiText.resource("ui.files.table.tooltip");
	}

	SelectionItem toSelectionItem() {
		// An item with no known modification time is handed on with Long.MAX_VALUE as its time.
		return new SelectionItem(path, lastModified.orElse(Long.MAX_VALUE));
	}

	@Override
	public void accept(final FilesUiTableEntryVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public void accept(final FilesUiEntryVisitor visitor) {
		visitor.visit(this);
	}

}
