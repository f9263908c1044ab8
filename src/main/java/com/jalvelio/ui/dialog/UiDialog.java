/*
 * Hosts a pluggable content view in a Swing dialog owned by another window and forwards the window
 * lifecycle to it. The content view supplies the content pane and gets this dialog back as its
 * UiDialogView, through which it can set title, size, modality and default button. Both Escape and
 * the window's close button go to the content view's closing(), so the content view decides
 * whether to call dispose(). When the window has closed, the parent link is cleared.
 */
package com.jalvelio.ui.dialog;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

public class UiDialog extends JDialog implements UiDialogView {

  private final UiDialogContentView contentView;

  public UiDialog(Window owner, UiDialogContentView contentView) {
    super(owner);

    this.contentView = contentView;
    JComponent contentPane = contentView.getUI();

    // Escape fires while focus is anywhere inside the content pane and takes the same path as the
    // close button.
    contentPane.registerKeyboardAction(
        e -> closing(),
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
    );

    // The close button does not dispose by itself; windowClosing calls closing(), so the dialog
    // stays open until the content view calls dispose().
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    setContentPane(contentPane);

    addWindowListener(new WindowAdapter() {
      @Override
      public void windowOpened(WindowEvent e) {
        opened();
      }

      @Override
      public void windowClosing(WindowEvent e) {
        closing();
      }

      @Override
      public void windowClosed(WindowEvent e) {
        closed();
      }
    });

    // The content view holds this dialog from here until closed() sets the link back to null.
    contentView.setParentView(this);
    setLocationRelativeTo(owner);
  }

  @Override
  public void setDefaultButton(JButton defaultButton) {
    getRootPane().setDefaultButton(defaultButton);
  }

  private void opened() {
    contentView.opened();
  }

  private void closing() {
    contentView.closing();
  }

  /**
   * Runs on windowClosed, after dispose(), so the content view drops its reference to the closed
   * dialog.
   */
  private void closed() {
    contentView.setParentView(null);
  }
}
