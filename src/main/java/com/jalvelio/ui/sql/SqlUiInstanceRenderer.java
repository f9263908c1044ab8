/*
 * Gives ErrorTreeCellRenderer the icon, name and optional error of a SqlUiInstance row. Each
 * getter returns the entry's own value unchanged.
 */
package com.jalvelio.ui.sql;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.ErrorTreeCellRenderer;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;

import java.util.Optional;

/**
 * Renders a SQL Server instance row.
 */
class SqlUiInstanceRenderer extends ErrorTreeCellRenderer<SqlUiInstance> {

    /**
     * The entry class and the "ui.sql.instance.error." key prefix go to the base renderer, along
     * with the strings and images.
     */
    SqlUiInstanceRenderer(StringResource strRes, UiImages uiImages) {
        super(strRes, uiImages, SqlUiInstance.class, "ui.sql.instance.error.");
    }

    @Override
    protected UiImage getIcon(SqlUiInstance entry) {
        return entry.getIcon();
    }

    @Override
    protected String getName(SqlUiInstance entry) {
        return entry.getName();
    }

    @Override
    protected Optional<? extends Enum<?>> getError(SqlUiInstance entry) {
        return entry.getError();
    }
}
