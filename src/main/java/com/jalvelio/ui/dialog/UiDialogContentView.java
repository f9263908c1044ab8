/*
 * Contract for the content a UiDialog hosts and notifies.
 */
package com.jalvelio.ui.dialog;

import javax.swing.JComponent;

public interface UiDialogContentView {

  void setParentView(UiDialogView parentView);

  JComponent getUI();

  void opened();

  void closing();

}
