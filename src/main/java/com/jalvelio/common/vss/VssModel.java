package com.jalvelio.common.vss;

import com.jalvelio.selection.basic.BasicSelectionModel;

/**
 * A VSS feature's model of a host: what it holds and what the user selected of it.
 */
public interface VssModel {

    String getHostName();

    BasicSelectionModel getSelectionModel();

    boolean isSelectionEmpty();
}
