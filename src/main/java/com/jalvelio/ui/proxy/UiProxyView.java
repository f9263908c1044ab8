/*
 * Swing panel for editing proxy settings, wired to a UiProxyViewController. build creates the
 * fields and lays them out. It links the radio buttons and the auth checkbox to enable or disable
 * dependent fields. It also forwards every edit to the controller through change listeners. The
 * controller fills the panel through the package-private setters, which fire those same listeners.
 * The constructor registers this view with the controller only after build, so the controller
 * never sees an unbuilt panel.
 */
package com.jalvelio.ui.proxy;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.NumberDocument;

import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.util.Arrays;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

public class UiProxyView extends JPanel
{
  private final UiProxyViewController controller;

  private final StringResource strRes;

  private JRadioButton noProxyRadio;
  private JRadioButton useHttpProxyRadio;
  private JTextField proxyHostTxt;
  private JTextField proxyPortTxt;
  private JCheckBox useAuthChkBox;
  private JTextField proxyUserTxt;
  private JPasswordField proxyPasswordTxt;
  private JTextArea proxyWhiteListArea;

  public UiProxyView(UiProxyViewController controller, StringResource strRes) {
    this.controller = controller;
    this.strRes = strRes;
    build();
    controller.setView(this);
  }

  private void build() {
    this.setLayout(new MigLayout("ins 5, fillx"));

    noProxyRadio = new JRadioButton(strRes.getString("proxy.lbl.no.proxy"));
    noProxyRadio.setActionCommand(UiProxyType.NONE.toString());
    useHttpProxyRadio = new JRadioButton(strRes.getString("proxy.lbl.http.proxy"));
    useHttpProxyRadio.setActionCommand(UiProxyType.HTTP.toString());

    ButtonGroup proxyGroup = new ButtonGroup();
    proxyGroup.add(noProxyRadio);
    proxyGroup.add(useHttpProxyRadio);

    proxyHostTxt = new JTextField(20);
    proxyPortTxt = new JTextField(5);
    // The document is replaced before addChangeListener runs below; that listener attaches to
    // whatever document the field holds at that moment.
    proxyPortTxt.setDocument(new NumberDocument(5));
    useAuthChkBox = new JCheckBox(strRes.getString("proxy.lbl.proxy.requires.auth"));
    proxyUserTxt = new JTextField(20);
    proxyPasswordTxt = new JPasswordField(20);
    proxyWhiteListArea = new JTextArea(10, 15);
    proxyWhiteListArea.setToolTipText(strRes.getString("proxy.tooltip.whitelist"));

    // Runs on clicks of either radio button. Host, port, auth and whitelist are enabled only for a
    // non-NONE type, and the credentials fields are enabled only if authentication is also ticked.
    ActionListener proxyGroupActionListener = (e) -> {
      UiProxyType proxyType = UiProxyType.valueOf(e.getActionCommand());
      boolean proxyEnabled = proxyType != UiProxyType.NONE;
      enableComponents(proxyEnabled, proxyHostTxt, proxyPortTxt, useAuthChkBox, proxyWhiteListArea);
      enableComponents(proxyEnabled && useAuthChkBox.isSelected(), proxyUserTxt, proxyPasswordTxt);
    };

    useHttpProxyRadio.addActionListener(proxyGroupActionListener);
    noProxyRadio.addActionListener(proxyGroupActionListener);

    // Toggles the credentials fields from the checkbox state alone; the proxy type is not checked
    // here.
    useAuthChkBox.addItemListener(e -> {
      boolean selected = e.getStateChange() == ItemEvent.SELECTED;
      enableComponents(selected, proxyUserTxt, proxyPasswordTxt);
    });

    proxyPasswordTxt.addFocusListener(new FocusListener()
    {
      @Override public void focusGained(FocusEvent e)
      {
        // When the field still holds the controller's default password, focusing it selects the
        // whole text so typing replaces it.
        if (Arrays.equals(proxyPasswordTxt.getPassword(), controller.getDefaultPassword().toCharArray())) {
          proxyPasswordTxt.selectAll();
        }
      }

      @Override public void focusLost(FocusEvent e)
      {
        // Do nothing
      }
    });

    // Switching radios fires item events on both buttons, and each event reports the same new
    // type. For example, choosing HTTP makes the deselected none-button send HTTP and the selected
    // HTTP button send HTTP.
    addChangeListener(noProxyRadio, (c) -> controller.setProxyType(noProxyRadio.isSelected() ? UiProxyType.NONE : UiProxyType.HTTP));
    addChangeListener(useHttpProxyRadio, (c) -> controller.setProxyType(useHttpProxyRadio.isSelected() ? UiProxyType.HTTP : UiProxyType.NONE));
    addChangeListener(proxyHostTxt, (c) -> controller.setProxyHost(proxyHostTxt.getText()));
    addChangeListener(proxyPortTxt, (c) -> controller.setProxyPort(getPort()));
    addChangeListener(useAuthChkBox, (c) -> controller.setUseAuth(useAuthChkBox.isSelected()));
    addChangeListener(proxyUserTxt, (c) -> controller.setProxyUsername(proxyUserTxt.getText()));
    addChangeListener(proxyPasswordTxt, (c) -> controller.setProxyPassword(proxyPasswordTxt.getPassword()));
    addChangeListener(proxyWhiteListArea, (c) -> controller.setWhiteList(proxyWhiteListArea.getText()));

    add(noProxyRadio, "span, wrap");
    add(useHttpProxyRadio, "span, wrap");
    add(new JLabel(strRes.getString("proxy.lbl.host")), "gapleft 25");
    add(proxyHostTxt, "gapleft 5, pushx, growx");
    add(new JLabel(strRes.getString("proxy.lbl.port")), "gapleft 5");
    add(proxyPortTxt, "gapleft 5, grow, wrap");
    add(useAuthChkBox, "gapleft 20, gaptop 10, span, wrap");
    add(new JLabel(strRes.getString("proxy.lbl.username")), "gapleft 40");
    add(proxyUserTxt, "gapleft 5, span, grow, gapright 75, wrap");
    add(new JLabel(strRes.getString("proxy.lbl.password")), "gapleft 40");
    add(proxyPasswordTxt, "gapleft 5, span, grow, gapright 75, wrap");
    add(new JLabel(strRes.getString("proxy.lbl.bypass")), "gapleft 25, gaptop 10, span, wrap");
    add(new JScrollPane(proxyWhiteListArea, 20, 30), "gapleft 25, span, grow, wrap");
    add(new JLabel(strRes.getString("proxy.lbl.tip")), "gapleft 25, span 2, gaptop 10, wrap");
  }

  private Integer getPort() {
    String text = proxyPortTxt.getText();

    // An empty port field is sent to the controller as null rather than as a number.
    return (text != null && !text.isEmpty()) ? Integer.valueOf(text) : null;
  }

  /**
   * For toggle buttons any item event, whether selected or deselected, is reported as a change.
   */
  private static void addChangeListener(final JToggleButton component, final ChangeListener changeListener) {
    component.addItemListener(e -> changeListener.stateChanged(new ChangeEvent(component)));
  }

  private static void addChangeListener(final JTextComponent component, final ChangeListener changeListener) {
    DocumentListener listener = new DocumentListener() {
      public void insertUpdate(DocumentEvent e) { changedUpdate(e); }
      public void removeUpdate(DocumentEvent e) { changedUpdate(e); }
      public void changedUpdate(DocumentEvent e) {
        // Each text edit notifies the controller later on the UI thread, and the value is read at
        // that later time. A setText that fires a remove and then an insert gives two calls that
        // both see the final text.
        SwingUtilities.invokeLater(() -> changeListener.stateChanged(new ChangeEvent(component)));
      }
    };
    Document document = component.getDocument();
    if (document!=null) {
      document.addDocumentListener(listener);
    }
  }

  private void enableComponents(boolean enabled, JComponent... components) {
    for (JComponent comp : components) {
      comp.setEnabled(enabled);
    }
  }

  /**
   * doClick is used rather than setSelected so the action listener also runs and updates which
   * fields are enabled.
   */
  void setProxyType(UiProxyType proxyType) {
    switch (proxyType) {
      case NONE: noProxyRadio.doClick(); break;
      case HTTP: useHttpProxyRadio.doClick(); break;
      default: throw new IllegalArgumentException("Unsupported proxy type: " + proxyType);
    }
  }

  void setHost(String hostName) {
    proxyHostTxt.setText(hostName);
  }

  void setPort(int port) {
    proxyPortTxt.setText(String.valueOf(port));
  }

  void setUserName(String userName) {
    proxyUserTxt.setText(userName);
  }

  void setPassword(String password) {
    proxyPasswordTxt.setText(password);
  }

  void setWhitelist(String whitelist) {
    proxyWhiteListArea.setText(whitelist);
  }

  void setAuthenticationRequired(boolean required) {
    // setSelected fires the checkbox's item listeners only when the state actually changes.
    useAuthChkBox.setSelected(required);
  }

  /**
   * Shows the message in a modal error dialog owned by this panel, with a localized title.
   */
  void showError(String error) {
    JOptionPane.showMessageDialog(this, error, strRes.getString("proxy.error.title"), JOptionPane.ERROR_MESSAGE);
  }
}
