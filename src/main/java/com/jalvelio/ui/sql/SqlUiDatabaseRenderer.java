/*
 * Gives ErrorTreeCellRenderer the icon, name and optional error of a SqlUiDatabase row. Each
 * getter returns the entry's own value unchanged.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.ErrorTreeCellRenderer;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;

import java.util.Optional;

/**
 * Renders a database row.
 */
class SqlUiDatabaseRenderer extends ErrorTreeCellRenderer<SqlUiDatabase> {

    /**
     * The entry class and the "ui.sql.database.error." key prefix go to the base renderer, along
     * with the strings and images.
     */
    SqlUiDatabaseRenderer(StringResource strRes, UiImages uiImages) {
        super(strRes, uiImages, SqlUiDatabase.class, "ui.sql.database.error.");
    }

    @Override
    protected UiImage getIcon(SqlUiDatabase entry) {
        return entry.getIcon();
    }

    @Override
    protected String getName(SqlUiDatabase entry) {
        return entry.getName();
    }

    @Override
    protected Optional<? extends Enum<?>> getError(SqlUiDatabase entry) {
        return entry.getError();
    }
}
