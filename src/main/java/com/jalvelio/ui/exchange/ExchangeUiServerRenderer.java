/*
 * Supplies the shared error renderer with the Exchange server's icon, name and optional error; the
 * base class builds the row from these three values.
 */
package com.jalvelio.ui.exchange;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.ErrorTreeCellRenderer;
import com.jalvelio.ui.images.UiImage;
import com.jalvelio.ui.images.UiImages;

import java.util.Optional;

/**
 * Renders the Exchange server row.
 */
class ExchangeUiServerRenderer extends ErrorTreeCellRenderer<ExchangeUiServer> {

    ExchangeUiServerRenderer(StringResource strRes, UiImages uiImages) {
        // Uses its own server error key prefix, so server rows and database rows keep separate
        // error keys.
        super(strRes, uiImages, ExchangeUiServer.class, "ui.exchange.server.error.");
    }

    @Override
    protected UiImage getIcon(ExchangeUiServer entry) {
        return entry.getIcon();
    }

    @Override
    protected String getName(ExchangeUiServer entry) {
        return entry.getName();
    }

    @Override
    protected Optional<? extends Enum<?>> getError(ExchangeUiServer entry) {
        return entry.getError();
    }
}
