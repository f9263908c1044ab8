package com.jalvelio.service.backup;

/**
 * Posted on the event bus when the next backup time should be published again, such as after a
 * backup has run.
 */
public class PublishNextBackupTimeEvent {
}
