/*
 * Supplies the texts, checks and server call for changing the account password. validate accepts a
 * new password of 4 to 255 characters that equals its confirmation, and a mismatch gets its own
 * title. commit defers a POST of the old and new password to the password-change endpoint until
 * the returned task is started.
 */
package com.jalvelio.ui.account;

import com.jalvelio.dto.account.ChangePasswordDto;
import com.jalvelio.ui.UiText;
import com.jalvelio.ui.rest.RestEndPoint;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@Component
class ChangeAccountPasswordController implements ChangePasswordController {
    private final RestEndPoint restEndPoint;
    private final RestTemplate restTemplate;

    @Autowired
    ChangeAccountPasswordController(RestEndPoint restEndPoint, RestTemplate restTemplate) {
        this.restEndPoint = restEndPoint;
        this.restTemplate = restTemplate;
    }

    @Override
    public UiText getTitle() {
        return UiText.resource("ui.change.password");
    }

    @Override
    public UiText getOldLabel() {
        return UiText.resource("ui.old.password");
    }

    @Override
    public UiText getNewLabel() {
        return UiText.resource("ui.new.password");
    }

    @Override
    public UiText getConfirmLabel() {
        return UiText.resource("ui.confirm.new.password");
    }

    @Override
    public void validate(char[] oldPassword, char[] newPassword, char[] confirmPassword) throws ChangePasswordValidationException {
        // The old password is checked for emptiness only when assertions are enabled; otherwise an
        // empty one passes.
        assert(oldPassword.length > 0): "Old password may not be empty.";
        // Both bounds are inclusive: 4 and 255 characters pass, while 3 and 256 fail.
        if (newPassword.length < 4) {
            throw new ChangePasswordValidationException(
                    UiText.resource("ui.password.error"),
                    UiText.resource("ui.minimum.password.length.0", 4));
        }
        if (newPassword.length > 255) {
            throw new ChangePasswordValidationException(
                    UiText.resource("ui.password.error"),
                    UiText.resource("ui.maximum.password.length.0", 255));
        }
        // Runs only after both length checks pass.
        if (!Arrays.equals(newPassword, confirmPassword)) {
            throw new ChangePasswordValidationException(
                    UiText.resource("ui.password.mismatch"),
                    UiText.resource("ui.password.mismatch.verbose"));
        }
    }

    @Override
    public FixMeRemoteTaskRunner.TaskStarter commit(char[] oldKey, char[] newKey) {
        // As for the key, the arrays become Strings only when the task runs, and the response text
        // is dropped.
        return () -> restTemplate.postForObject(restEndPoint.getBaseUri() + "/account/password-change", new ChangePasswordDto(new String(oldKey), new String(newKey)), String.class);
    }
}
