/*
 * Two-valued flag that tells a full payload from a partial one.
 */
package com.jalvelio.dto.tasks;

public enum PayloadType {
    FULL, PARTIAL
}
