/*
 * Pairs the injected string resource and event bus with a form view built for one controller, and
 * wraps them as dialog content.
 */
package com.jalvelio.ui.account;

import com.jalvelio.common.StringResource;
import com.google.common.eventbus.EventBus;

import org.springframework.stereotype.Component;

/**
 * Builds the dialog content of the change password form, with a new form per controller.
 */
@Component
class ChangePasswordDialogContentViewFactory {
    private final StringResource strRes;
    private final EventBus eventBus;
    private final ChangePasswordViewFactory viewFactory;

    ChangePasswordDialogContentViewFactory(StringResource strRes, EventBus eventBus, ChangePasswordViewFactory viewFactory) {
        this.strRes = strRes;
        this.eventBus = eventBus;
        this.viewFactory = viewFactory;
    }

    /**
     * Each call builds a fresh view through ChangePasswordViewFactory, so no two dialogs share
     * form components.
     */
    ChangePasswordDialogContentView create(ChangePasswordController controller) {
        return new ChangePasswordDialogContentView(strRes, viewFactory.create(controller), eventBus);
    }
}
