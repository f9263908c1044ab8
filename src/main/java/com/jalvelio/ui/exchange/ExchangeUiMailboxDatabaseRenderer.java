/*
 * Supplies the shared error renderer with what it needs for a mailbox database row: the entry's
 * icon, a name taken from its path, and its optional error. The base class does the drawing.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.ErrorTreeCellRenderer;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;

import java.util.Optional;

/**
 * Renders a mailbox database row.
 */
class ExchangeUiMailboxDatabaseRenderer extends ErrorTreeCellRenderer<ExchangeUiMailboxDatabase> {

    ExchangeUiMailboxDatabaseRenderer(StringResource strRes, UiImages uiImages) {
        // The entry class and this database error key prefix go to the base renderer with the
        // string resource and images.
        super(strRes, uiImages, ExchangeUiMailboxDatabase.class, "ui.exchange.database.error.");
    }

    @Override
    protected UiImage getIcon(ExchangeUiMailboxDatabase entry) {
        return entry.getIcon();
    }

    @Override
    protected String getName(ExchangeUiMailboxDatabase entry) {
        return entry.getPath().getName();
    }

    @Override
    protected Optional<? extends Enum<?>> getError(ExchangeUiMailboxDatabase entry) {
        // An empty Optional means the row has no error to show.
        return entry.getError();
    }
}
