/*
 * Shared display logic for file entries, built on the path, rule, gray-out flag and error message
 * that subclasses supply. The name gets a status suffix when one applies, and the foreground color
 * switches between enabled and disabled shades, each with a selected-row variant.
 */
package com.jalvelio.ui.files;

import com.jalvelio.common.TreePath;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.model.TreeUiRule;

import java.awt.Color;
import java.util.Optional;

abstract class FilesUiBaseEntry {
    abstract TreePath getPath();

    abstract TreeUiRule getRule();

    abstract boolean isForegroundGrayedOut();

    abstract Optional<UiText> getErrorMessage();

    public UiText getName() {
        Optional<UiText> statusMessage = getStatusMessage();
        if (statusMessage.isPresent()) {
            // With a path named "docs" and a status text S, the shown name is "docs (S)"; the
            // custom text stays bound to the status text.
            return UiText.custom(statusMessage.get(), statusStr -> getPath().getName() + " (" + statusStr + ")");
        }
        return UiText.literal(getPath().getName());
    }

    public Color getForegroundColor(boolean isRowSelected) {
        TreeUiRule rule = getRule();

        // Any of these three rule flags grays the row, whatever isForegroundGrayedOut would say.
        if (rule.isExcludedByFeature()
                || rule.isIncludedByFeature()
                || rule.isExcludedBySystem()) {
            return getDisabledForegroundColor(isRowSelected);
        }

        return isForegroundGrayedOut()
                ? getDisabledForegroundColor(isRowSelected)
                : getEnabledForegroundColor(isRowSelected);
    }

    private Color getEnabledForegroundColor(boolean isRowSelected) {
        if (isRowSelected) {
            return Color.white;
        } else {
            return Color.black;
        }
    }

    private Color getDisabledForegroundColor(boolean isRowSelected) {
        if (isRowSelected) {
            return Color.lightGray;
        } else {
            return Color.gray;
        }
    }

    /** Return current status of item. */
    private Optional<UiText> getStatusMessage() {
        TreeUiRule rule = getRule();

        // Precedence is fixed: excluded by feature beats included by feature, which beats excluded
        // by system; the error message shows only when none of the three flags is set.
        if (rule.isExcludedByFeature()) {
            return Optional.of(UiText.resource("ui.files.entry.excluded.by.feature"));
        } else if (rule.isIncludedByFeature()) {
            return Optional.of(UiText.resource("ui.files.entry.included.by.feature"));
        } else if (rule.isExcludedBySystem()) {
            return Optional.of(UiText.resource("ui.files.entry.excluded.by.system"));
        } else {
            return getErrorMessage();
        }
    }
}
