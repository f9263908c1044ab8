package com.jalvelio.common;

/**
 * The level of a task's current status text.
 */
public enum StatusLevel {
    INFO,
    WARNING,
    ERROR
}
