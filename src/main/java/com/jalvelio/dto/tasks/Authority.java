/*
 * Fixed set of seven constants; ordinal() follows declaration order, so inserting a constant
 * shifts every later ordinal.
 */
package com.jalvelio.dto.tasks;

public enum Authority {
    SYSTEM, SHADOW_COPY_FEATURE, PRIMARY_FEATURE, SECONDARY_FEATURE, TERTIARY_FEATURE, PROFILE, USER
}
