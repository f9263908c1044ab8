/*
 * Opens the about dialog for whatever component fired the action. It finds that component's
 * window, wraps a freshly built about view in a dialog owned by that window, sizes it and centers
 * it over the window.
 */
package com.jalvelio.ui.about;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.UiUtilities;
import com.jalvelio.ui.dialog.UiDialog;
import com.jalvelio.ui.model.UiBrand;
import com.google.common.eventbus.EventBus;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AboutAction implements ActionListener {
    private final StringResource strRes;
    private final EventBus eventBus;
    private final UiBrand brand;
    private final AboutViewFactory aboutViewFactory;

    @Autowired
    AboutAction(StringResource strRes, EventBus eventBus, UiBrand brand, AboutViewFactory aboutViewFactory) {
        this.strRes = strRes;
        this.eventBus = eventBus;
        this.brand = brand;
        this.aboutViewFactory = aboutViewFactory;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The event source must be an AWT component, or this cast throws ClassCastException.
        Window window = UiUtilities.getWindowAncestor((java.awt.Component) e.getSource());
        UiDialog ab = new UiDialog(window, new AboutBoxContentView(strRes, eventBus, brand, aboutViewFactory.create()));
        // Packing first gives the dialog its final size, so the centering uses real dimensions.
        ab.pack();
        ab.setLocationRelativeTo(window);
        ab.setVisible(true);
    }
}
