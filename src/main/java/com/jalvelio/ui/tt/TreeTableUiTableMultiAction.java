package com.jalvelio.ui.tt;

import java.util.List;

/**
 * An action on all selected entries, in view order; the list is empty when nothing is selected.
 */
public interface TreeTableUiTableMultiAction<TE> {

  void accept(List<TE> entries);
}
