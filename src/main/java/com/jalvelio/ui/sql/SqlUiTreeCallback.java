package com.jalvelio.ui.sql;

/**
 * Hears of changes below a tree entry, relayed up to the tree model.
 */
interface SqlUiTreeCallback {

    void onStateChanged(SqlUiTreeEntry what);

    void onChildInserted(SqlUiTreeEntry parent, int index, SqlUiTreeEntry child);

    void onChildRemoved(SqlUiTreeEntry parent, int index, SqlUiTreeEntry child);

    void onStructureChanged(SqlUiTreeEntry parent);
}
