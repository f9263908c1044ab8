package com.jalvelio.ui.account;

/**
 * Posted when the change password form is done (committed or cancelled); its dialog closes.
 */
class ChangePasswordStopEvent {
}
