/*
 * Builds the SIMS screen: a horizontal split pane holding LeftPanel and RightPanel on one shared
 * CapitaViewController, below a licence-expired panel. Each getUI call builds a new component
 * tree, registers this view with the controller again, and calls loadModel. A hasLicence event
 * shows the expired panel when no licence is reported. As a vetoable listener, the view discards
 * the controller's unsaved changes whenever the event's old value is an index other than -1, and
 * it never vetoes.
 */
package com.jalvelio.ui.capita;

import com.jalvelio.common.StringResource;
import com.jalvelio.dto.capita.CapitaModule;
import com.jalvelio.ui.filechooser.FileChooserFactory;
import com.jalvelio.ui.images.UiImages;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import net.miginfocom.swing.MigLayout;

public class SimsView implements VetoableChangeListener, PropertyChangeListener {

    private final StringResource strRes;

    private final CapitaModule capitaModule;

    private final UiImages uiImages;

    private CapitaViewController controller;

    private LicenceExpiredPanel expiredPanel;

    private final FileChooserFactory fileChooserFactory;

    public SimsView(StringResource strRes, UiImages uiImages, CapitaViewController controller,
            FileChooserFactory fileChooserFactory) {
        this.strRes = strRes;
        this.uiImages = uiImages;
        this.controller = controller;
        this.capitaModule = controller.getCapitaModule();
        this.fileChooserFactory = fileChooserFactory;
    }

    /**
     * A new tree is built and another listener registration is added on every call.
     */
    public JComponent getUI() {
        return buildUI();
    }

    private JComponent buildUI() {

        controller.addPropertyChangeListener(this);

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPane.setOpaque(true);
        splitPane.setContinuousLayout(true);

        LeftPanel leftPanel = new LeftPanel(strRes, controller);
        splitPane.setLeftComponent(leftPanel);

        RightPanel rightPanel = new RightPanel(strRes, uiImages, controller, capitaModule, fileChooserFactory);
        splitPane.setRightComponent(rightPanel);

        splitPane.setBorder(BorderFactory.createEmptyBorder());
        splitPane.setBackground(Color.WHITE);
        // The left side receives 20% of any extra width, the right side 80%.
        splitPane.setResizeWeight(0.2);

        // Reachable only through the split pane's action map under the key "refresh". It throws
        // away unsaved edits and then reloads the model.
        splitPane.getActionMap().put("refresh", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                refreshView();
            }
        });
        controller.loadModel();

        final JPanel mainPanel = new JPanel(new MigLayout("ins 0, fillx"));
        expiredPanel = new LicenceExpiredPanel(strRes, controller, mainPanel);
        // Hidemode 3 lets the hidden expired panel take no space above the split pane.
        mainPanel.add(expiredPanel, "hidemode 3, grow, wrap");
        mainPanel.add(splitPane, "push, grow, wrap");
        return mainPanel;
    }

    private void refreshView() {
        controller.discardChanges();
        controller.loadModel();
    }

    @Override
    public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
        // The old value must be an Integer. -1 stands for no previous tab, so there is nothing to
        // discard.
        int oldTab = (int) evt.getOldValue();
        if (oldTab == -1) {
            return;
        }
        // No PropertyVetoException is thrown, so the change always goes ahead after the edits are
        // dropped.
        controller.discardChanges();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if ("hasLicence".equals(evt.getPropertyName())) {
            expiredPanel.setVisible(!(boolean) evt.getNewValue());
        }
    }

}
