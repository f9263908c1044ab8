package com.jalvelio.common;

/**
 * Posted on the event bus when the account server refused to hand out the account's settings.
 */
public final class UnauthorizedSettingsRetrieveEvent {
}
