/*
 * Supplies the texts, checks and server call for changing the account key. validate accepts a new
 * key of 8 to 55 characters that equals its confirmation, and reports the first failed rule as a
 * title and message pair. commit wraps a POST of the old and new key to the key-change endpoint in
 * a task that runs only when started.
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
class ChangeAccountKeyController implements ChangePasswordController {
    private final RestEndPoint restEndPoint;
    private final RestTemplate restTemplate;

    @Autowired
    ChangeAccountKeyController(RestEndPoint restEndPoint, RestTemplate restTemplate) {
        this.restEndPoint = restEndPoint;
        this.restTemplate = restTemplate;
    }

    @Override
    public UiText getTitle() {
        return UiText.resource("ui.change.key");
    }

    @Override
    public UiText getOldLabel() {
        return UiText.resource("ui.old.key");
    }

    @Override
    public UiText getNewLabel() {
        return UiText.resource("ui.new.key");
    }

    @Override
    public UiText getConfirmLabel() {
        return UiText.resource("ui.confirm.new.key");
    }

    @Override
    public void validate(char[] oldKey, char[] newKey, char[] confirmKey) throws ChangePasswordValidationException {
        // Length is checked before matching, so a 5-character key that also differs from its
        // confirmation reports the minimum-length error.
        if (newKey.length < 8) {
            throw new ChangePasswordValidationException(
                    UiText.resource("ui.invalid.key"),
                    UiText.resource("ui.minimum.key.length.0", 8));
        }
        if (newKey.length > 55) {
            throw new ChangePasswordValidationException(
                    UiText.resource("ui.invalid.key"),
                    UiText.resource("ui.maximum.key.length.0", 55));
        }
        // Arrays.equals compares length and every character, so a confirmation with one extra
        // trailing character fails.
        if (!Arrays.equals(newKey, confirmKey)) {
            throw new ChangePasswordValidationException(
                    UiText.resource("ui.invalid.key"),
                    UiText.resource("ui.key.mismatch.verbose"));
        }
    }

    @Override
    public FixMeRemoteTaskRunner.TaskStarter commit(char[] oldKey, char[] newKey) {
        // The arrays are turned into Strings only when the task runs, so contents cleared before
        // then are what gets sent. The response body is read as a String and dropped.
        return () -> restTemplate.postForObject(restEndPoint.getBaseUri() + "/account/key-change", new ChangePasswordDto(new String(oldKey), new String(newKey)), String.class);
    }
}
