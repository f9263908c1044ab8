package com.jalvelio.cloud;

/**
 * The result of a backup or restore that is sent to the platform as JSON.
 */
public interface Analysis {
}
