/*
 * A Spring component that holds the string resource, event bus and task runner it is given, so
 * that each create call can build a new ChangePasswordView around the controller passed in.
 */
package com.jalvelio.ui.account;

import com.jalvelio.common.StringResource;
import com.google.common.eventbus.EventBus;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
class ChangePasswordViewFactory
{
    private final com.jalvelio.common.StringResource strRes;
    private final EventBus eventBus;
    private final FixMeRemoteTaskRunner taskRunner;

    @Autowired
    ChangePasswordViewFactory(StringResource strRes,
            EventBus eventBus, FixMeRemoteTaskRunner taskRunner)
    {
        this.strRes = strRes;
        this.eventBus = eventBus;
        this.taskRunner = taskRunner;
    }

    /**
     * Returns a new view on every call; only the three injected collaborators are shared between
     * views.
     */
    ChangePasswordView create(ChangePasswordController controller) {
        return new ChangePasswordView(strRes, eventBus, taskRunner, controller);
    }
}
