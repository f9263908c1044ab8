/*
 * Checked exception whose message is looked up from the given string resource under one fixed key.
 */
package com.jalvelio.account;

import com.jalvelio.common.StringResource;

public class BackupAccountRequiredException extends Exception {

    public BackupAccountRequiredException(StringResource strRes) {
        super(strRes.getString("a.backup.account.is.required.for.this.action"));
    }
}
