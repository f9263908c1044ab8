package com.jalvelio.ui.exchange;

/**
 * Hears of changes below a tree entry, relayed up to the tree model.
 */
interface ExchangeUiTreeCallback {

    void onStateChanged(ExchangeUiTreeEntry what);

    void onChildInserted(ExchangeUiTreeEntry parent, int index, ExchangeUiTreeEntry child);

    void onChildRemoved(ExchangeUiTreeEntry parent, int index, ExchangeUiTreeEntry child);

    void onStructureChanged(ExchangeUiTreeEntry parent);
}
