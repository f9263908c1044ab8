/*
 * Presents the about box as dialog content and ties its closing to the event bus. The dialog first
 * hands itself to setParentView, which configures it, and opened then subscribes this object to
 * CloseAboutBoxEvent. Closing the window posts that same event, so every close path runs through
 * handleCloseAboutBoxEvent. The shared state is parentView, which is set once by the dialog and
 * used later to dispose it.
 */
package com.jalvelio.ui.about;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.dialog.UiDialogContentView;
import com.jalvelio.ui.dialog.UiDialogView;
import com.jalvelio.ui.model.UiBrand;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Optional;

import javax.swing.JComponent;

/**
 * The about box in a modal dialog titled with the brand; OK, Escape and the close button close it.
 */
class AboutBoxContentView implements UiDialogContentView {
    private final StringResource strRes;
    private final EventBus eventBus;
    private final UiBrand brand;
    private final AboutView aboutView;

    private Optional<UiDialogView> parentView = Optional.empty();

    AboutBoxContentView(StringResource strRes, EventBus eventBus, UiBrand brand, AboutView aboutView) {
        this.strRes = strRes;
        this.eventBus = eventBus;
        this.brand = brand;
        this.aboutView = aboutView;
    }

    @Override
    public void setParentView(UiDialogView view) {
        // A null view leaves parentView empty, so no dialog settings are applied and the later
        // dispose does nothing.
        parentView = Optional.ofNullable(view);
        parentView.ifPresent(v -> {
            v.setResizable(false);
            v.setModal(true);
            // The title is the localised "about" text, a space, and the brand name.
            v.setTitle(strRes.getString("ui.menuitem.help.about") + " " + brand.getBrandName());
            v.setDefaultButton(aboutView.getDefaultButton());
        });
    }

    @Override
    public JComponent getUI() {
        return aboutView.getUI();
    }

    @Override
    public void opened() {
        // The object stays registered only while its dialog is open, so a close event reaches only
        // the about box that is showing.
        eventBus.register(this);
    }

    @Override
    public void closing() {
        eventBus.post(new CloseAboutBoxEvent());
    }

    @Subscribe
    void handleCloseAboutBoxEvent(CloseAboutBoxEvent event) {
        parentView.ifPresent(UiDialogView::dispose);
        // The object unregisters after disposing, so a CloseAboutBoxEvent posted for a later about
        // box does not reach this dialog again.
        eventBus.unregister(this);
    }
}
