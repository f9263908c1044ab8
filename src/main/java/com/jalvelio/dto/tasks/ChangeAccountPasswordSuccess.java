/*
 * Result of a password change, carrying the old and new password strings as plain mutable fields,
 * both null until set.
 */
package com.jalvelio.dto.tasks;

public class ChangeAccountPasswordSuccess extends TaskSuccessResult {
    private String oldPassword;
    private String newPassword;

    public String getOldPassword() {
        return oldPassword;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public String getNewPassword() {
        return newPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }
}
