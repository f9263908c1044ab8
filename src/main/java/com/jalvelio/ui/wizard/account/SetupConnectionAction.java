/*
 * Opens the proxy connection dialog over the window that holds the clicked control, reusing the
 * one injected content view each time.
 */
package com.jalvelio.ui.wizard.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiUtilities;
import com.jalvelio.ui.dialog.UiDialog;
import com.jalvelio.ui.wizard.account.proxy.UiProxyDialogContentView;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class SetupConnectionAction extends AbstractAction {

  private final UiProxyDialogContentView contentView;

  @Autowired
  SetupConnectionAction(StringResource strRes, UiProxyDialogContentView contentView) {
    super(strRes.getString("ui.wizard.backup.account.set.up.connection"));
    this.contentView = contentView;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    // The window ancestor of the source is both the owner and the window the dialog is centred on.
    Window parent = UiUtilities.getWindowAncestor( (java.awt.Component)e.getSource() );

    UiDialog dialog = new UiDialog( parent, contentView );

    // Packing first sizes the dialog to its content, so the centring uses the real size.
    dialog.pack();
    dialog.setLocationRelativeTo(parent);
    dialog.setVisible(true);
  }
}
