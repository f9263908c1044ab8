package com.jalvelio.ui.tt;

import com.jalvelio.ui.UiText;

/**
 * The tooltip of a table row; never null.
 */
public interface TreeTableUiToolTipTextMethod<TE> {

  UiText getToolTipText(TE entry);
}
