/*
 * Adapts a change-password view into a dialog; once attached, the dialog is modal, fixed-size,
 * titled and packed to fit. The object listens on the event bus only from opened until the stop
 * event arrives. closing posts that event, and this object handles it by disposing the dialog and
 * unregistering. Any ChangePasswordStopEvent posted on the bus closes the dialog the same way.
 */
package com.jalvelio.ui.account;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.dialog.UiDialogContentView;
import com.jalvelio.ui.dialog.UiDialogView;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.Optional;

import javax.swing.JComponent;

class ChangePasswordDialogContentView implements UiDialogContentView {
    private final StringResource strRes;
    private final ChangePasswordView changePasswordView;
    private final EventBus eventBus;

    private Optional<UiDialogView> parentView = Optional.empty();

    ChangePasswordDialogContentView(StringResource strRes, ChangePasswordView changePasswordView, EventBus eventBus) {
        this.strRes = strRes;
        this.changePasswordView = changePasswordView;
        this.eventBus = eventBus;
    }

    @Override
    public void setParentView(UiDialogView view) {
        // A null view clears the stored parent, so a later disposal does nothing.
        parentView = Optional.ofNullable(view);
        parentView.ifPresent(v -> {
            v.setResizable(false);
            v.setModal(true);
            v.setTitle(changePasswordView.getTitle().toText(strRes));
            v.setDefaultButton(changePasswordView.getDefaultButton());
            v.pack();
        });
    }

    @Override
    public JComponent getUI() {
        return changePasswordView.getUI();
    }

    @Override
    public void opened() {
        eventBus.register(this);
    }

    @Override
    public void closing() {
        eventBus.post(new ChangePasswordStopEvent());
    }

    @Subscribe
    void handleChangePasswordStopEvent(ChangePasswordStopEvent event) {
        // The dialog is disposed before unregistering; if opened was never called, this handler is
        // not reached.
        parentView.ifPresent(UiDialogView::dispose);
        eventBus.unregister(this);
    }
}
