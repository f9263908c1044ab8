package com.jalvelio.ui.tt;

import java.util.List;

/**
 * An action on the selected entries, given the point in the table where the mouse was released.
 */
public interface TreeTableUiSelectionAction<TE> {

  void perform(int x, int y, List<TE> entries);
}
