package com.jalvelio.common.log;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * What the agent and the user interface agree on about the task logs shown to the user.
 */
public final class UserLogCommon {

    /** The encoding of the task logs. */
    public static final Charset DEFAULT_CHARSET = StandardCharsets.UTF_8;

    private UserLogCommon() {
    }
}
