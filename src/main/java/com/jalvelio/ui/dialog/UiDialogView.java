/*
 * Narrow handle on a dialog given to its content; UiDialog inherits every method except
 * setDefaultButton from JDialog and its superclasses.
 */
package com.jalvelio.ui.dialog;

import java.awt.Dimension;

import javax.swing.JButton;

public interface UiDialogView {

  void setTitle(String title);

  void setModal(boolean value);

  void setResizable(boolean value);

  void setDefaultButton(JButton button);

  void setMinimumSize(Dimension dimension);

  void setSize(Dimension size);

  void pack();

  void dispose();
}
