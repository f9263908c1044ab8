/*
 * Contract for one kind of credential change: the dialog texts, a validation that throws on the
 * first failed rule, and a deferred server commit.
 */
package com.jalvelio.ui.account;

import com.jalvelio.ui.UiText;

interface ChangePasswordController {
    UiText getTitle();
    UiText getOldLabel();
    UiText getNewLabel();
    UiText getConfirmLabel();

    void validate(char[] oldKey, char[] newKey, char[] confirmKey) throws ChangePasswordValidationException;
    FixMeRemoteTaskRunner.TaskStarter commit(char[] oldKey, char[] newKey);
}
