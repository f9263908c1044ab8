/*
 * Spring component that supplies the content of a proxy-server dialog: a UiProxyView driven by a
 * UiProxyViewController over the wizard's proxy model context, plus OK and Cancel buttons built
 * from injected actions. The hosting dialog passes itself to setParentView, which sets its title,
 * a fixed 600x500 size, modality and the default button. opened registers this object on the
 * EventBus and loads the controller; closing posts a UiProxyCloseEvent, and any such event
 * received while registered disposes the parent dialog if one was set.
 */
package com.jalvelio.ui.wizard.account.proxy;

import com.jalvelio.common.StringResource;
import com.jalvelio.ui.dialog.UiDialogContentView;
import com.jalvelio.ui.dialog.UiDialogView;
import com.jalvelio.ui.proxy.UiProxyView;
import com.jalvelio.ui.proxy.UiProxyViewController;
import com.jalvelio.ui.wizard.WizardUiProxyModelContext;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.awt.Dimension;
import java.util.Optional;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UiProxyDialogContentView implements UiDialogContentView {
    private final StringResource strRes;
    private final EventBus eventBus;
    private final JButton okButton;
    private final JPanel content;
    private Optional<UiDialogView> parentView = Optional.empty();
    private final UiProxyViewController controller;
    private final UiProxyView view;

    @Autowired
    UiProxyDialogContentView(StringResource strRes, WizardUiProxyModelContext accountProxyUiModelContext,
            EventBus eventBus, UiProxyOkAction saveAction, UiProxyCancelAction cancelAction) {
        this.strRes = strRes;
        this.eventBus = eventBus;

        okButton = new JButton(saveAction);
        controller = new UiProxyViewController(strRes, accountProxyUiModelContext);
        view = new UiProxyView(controller, strRes);

        JButton cancelButton = new JButton(cancelAction);

        // The first column fills and the two button columns keep preferred width; the view spans
        // all three columns in the top row.
        content = new JPanel(new MigLayout("fill, ins 0", "[fill][pref!][pref!]", "[align top][align bottom]"));
        content.add(view, "growx, span 3, wrap");
        // "skip" leaves the filling first cell empty, which pushes both buttons to the right.
        content.add(okButton, "skip, gap 0 5 0 10");
        content.add(cancelButton, "gap 0 10 0 10");
    }

    @Override
    public void setParentView(UiDialogView view) {
        // A null view is stored as empty, so the later setup and dispose steps do nothing.
        parentView = Optional.ofNullable(view);
        parentView.ifPresent(v -> {
            v.setTitle(strRes.getString("ui.proxy.server"));
            v.setMinimumSize(new Dimension(600, 500));
            v.setSize(new Dimension(600, 500));
            v.setResizable(false);
            v.setModal(true);
            v.setDefaultButton(okButton);
        });
    }

    @Override
    public JComponent getUI() {
        return content;
    }

    @Override
    public void opened() {
        // Registration must come before anything posts a close event, otherwise
        // handleCloseProxyEvent would not run and the dialog would stay open.
        eventBus.register(this);
        controller.load();
    }

    @Override
    public void closing() {
        eventBus.post(new UiProxyCloseEvent());
    }

    @Subscribe
    private void handleCloseProxyEvent(UiProxyCloseEvent event) {
        parentView.ifPresent(UiDialogView::dispose);
    }
}
