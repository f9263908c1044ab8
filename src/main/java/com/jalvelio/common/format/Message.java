/*
 * Defers the lookup of the key until format gets a StringResource, so a message can be built
 * before its text is needed.
 */
package com.jalvelio.common.format;

import com.jalvelio.common.StringResource;

import java.util.Arrays;

/**
 * A string resource key with its arguments, formatted when needed.
 */
public final class Message {

    private final String key;
    private final Object[] args;

    private Message(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public static Message of(String key, Object... args) {
        // Clones the argument array, so later changes to the caller's array leave the message
        // unchanged.
        return new Message(key, args.clone());
    }

    public String format(StringResource strRes) {
        return strRes.format(key, args);
    }

    @Override
    public String toString() {
        return key + Arrays.toString(args);
    }
}
