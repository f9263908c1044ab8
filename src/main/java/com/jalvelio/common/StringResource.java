package com.jalvelio.common;

import java.text.MessageFormat;

public interface StringResource {

    /** For objects whose messages are never shown; the text of a key is the key itself. */
    StringResource UNUSED = key -> key;

    String getString(String key);

    /**
     * Fills MessageFormat placeholders such as {0} in the looked-up pattern with args.
     */
    default String format(String key, Object... args) {
        return new MessageFormat(getString(key)).format(args);
    }

}
