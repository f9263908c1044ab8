/*
 * Checked exception whose message is the localized text for the no-files-found resource key,
 * looked up at construction.
 */
package com.jalvelio.agentservice.backup2;

import com.jalvelio.common.StringResource;

class EmptyBackupException extends Exception {
    EmptyBackupException(StringResource strRes) {
        super(strRes.getString("no.files.were.found.to.back.up"));
    }
}
