package com.jalvelio.service;

/**
 * How a task ended, as told in its notification.
 */
public enum TaskStatus {
    COMPLETE,
    WARNINGS,
    FAILED
}
