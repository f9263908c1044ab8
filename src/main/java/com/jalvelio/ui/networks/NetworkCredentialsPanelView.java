/*
 * Swing panel with an authentication check box and username and password fields, laid out with
 * MigLayout and exposed through getUI for the network-volume views to embed. The check box governs
 * editability: its change listener runs ruleAuth, which enables both fields only while the box is
 * enabled and selected. A stored password is represented by a placeholder string, which
 * setPassword inserts for an empty Optional. The focus listener selects the placeholder so typing
 * replaces it.
 */
package com.jalvelio.ui.networks;

import com.jalvelio.common.StringResource;
import com.google.common.base.Charsets;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Arrays;
import java.util.Optional;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class NetworkCredentialsPanelView {

    /**
     * Placeholder text shown for a stored password, compared by content in the focus listener.
     */
    private final static String DEFAULT_PASSWORD = new String(new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0}, Charsets.UTF_8);
    final JCheckBox authCheckBox;
    final JTextField usernameTextField;
    final JPasswordField passwordTextField;
    final JLabel usernameLabel;
    final JLabel passwordLabel;
    private final JPanel rootPanel;

    public NetworkCredentialsPanelView(StringResource strRes){

        authCheckBox = new JCheckBox(strRes.getString("ui.add.network.volume.authentication.check"));
        authCheckBox.setBackground(Color.WHITE);
        // The change listener fires on selection and also on enabled, pressed or rollover changes;
        // ruleAuth only recomputes field state, so repeated calls are harmless.
        authCheckBox.addChangeListener(e -> ruleAuth());

        usernameLabel = new JLabel(strRes.getString("ui.add.network.volume.username"));
        usernameTextField = new JTextField(20);
        usernameTextField.setEnabled(false);

        passwordLabel = new JLabel(strRes.getString("ui.add.network.volume.password"));
        passwordTextField = new JPasswordField(20);
        passwordTextField.setEnabled(false);
        passwordTextField.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                // When focus arrives and the field still holds the placeholder, all of it is
                // selected so typing replaces it instead of appending to it.
                if (Arrays.equals(passwordTextField.getPassword(), DEFAULT_PASSWORD.toCharArray()))
                    passwordTextField.selectAll();
            }

            @Override
            public void focusLost(FocusEvent e) {
            }
        });

        // Create networkPanel root
        rootPanel = new JPanel(new MigLayout("ins 0, fillx"));
        rootPanel.setBackground(Color.WHITE);

        rootPanel.add(authCheckBox, "wrap");
        // split 2 puts the label and its field in one cell, with the field growing to fill the
        // width, and wrap starts the next row.
        rootPanel.add(usernameLabel, "gapleft 5, gaptop 5, split 2");
        rootPanel.add(usernameTextField, "gapleft 10, growx, push, wrap");
        rootPanel.add(passwordLabel, "gapleft 5, gaptop 5, split 2");
        rootPanel.add(passwordTextField, "gapleft 12, growx, push, wrap");
    }

    public JComponent getUI(){return rootPanel;}

    public String getUsername(){ return usernameTextField.getText();}

    /**
     * Builds a new String from the field's char array on each call; it returns the placeholder
     * itself when untouched, which the edit view checks for.
     */
    public String getPassword(){ return new String(passwordTextField.getPassword());}

    public Boolean isEnabled(){ return authCheckBox.isSelected();}

    public void setUsername(String username){
        usernameTextField.setText(username);
    }

    /**
     * An empty Optional means a password is stored but not shown, so the placeholder is displayed;
     * a present value, even an empty string, replaces the text.
     */
    public void setPassword(Optional<String> password){
        if (password.isPresent())
            passwordTextField.setText(password.get());
        else
            passwordTextField.setText(DEFAULT_PASSWORD);
    }

    public void setAuthCheckBox(Boolean selected){
        authCheckBox.setSelected(selected);
    }

    public void setRootBackground(Color color){
        rootPanel.setBackground(color);
        authCheckBox.setBackground(color);
    }

    /**
     * The text fields are not touched here: disabling the check box fires its change listener, and
     * ruleAuth then disables the fields, while re-enabling it restores them only if the box is
     * selected.
     */
    public void setEnabled(boolean enabled){
        authCheckBox.setEnabled(enabled);
        usernameLabel.setEnabled(enabled);
        passwordLabel.setEnabled(enabled);
    }

    void ruleAuth(){
        if (authCheckBox.isEnabled() && authCheckBox.isSelected()){
            usernameTextField.setEnabled(true);
            passwordTextField.setEnabled(true);
        }else{
            usernameTextField.setEnabled(false);
            passwordTextField.setEnabled(false);
        }
    }

    /**
     * If the box was checked, clearing it fires the change listener, so ruleAuth disables both
     * fields.
     */
    public void reset(){
        usernameTextField.setText("");
        passwordTextField.setText("");
        authCheckBox.setSelected(false);
    }

}
