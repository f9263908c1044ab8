package com.jalvelio.common.treepath;

/**
 * How the agent's paths are written, for the user interface: Windows paths with drive letters,
 * backslashes and names compared without case, or Unix paths from "/" with case.
 */
public enum TreePathStyle {
    WINDOWS,
    UNIX
}
