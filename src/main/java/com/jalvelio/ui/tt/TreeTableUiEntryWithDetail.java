package com.jalvelio.ui.tt;

/**
 * A tree table entry that brings the detail shown beside the table when it is selected.
 */
public interface TreeTableUiEntryWithDetail<Detail> {
    Detail getDetail();

    /**
     * Null takes the detail away.
     */
    void setDetail(Detail detail);
}
