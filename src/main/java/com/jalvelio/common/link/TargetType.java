package com.jalvelio.common.link;

/**
 * Whether a link's target is an absolute path or relative to the link.
 */
public enum TargetType {
    ABSOLUTE,
    RELATIVE
}
