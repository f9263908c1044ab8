package com.jalvelio.agentframework.util;

import com.jalvelio.agentframework.locale.AppLocale;

import java.text.MessageFormat;

/**
 * Short names for common framework calls.
 */
public final class Shortcuts {
    private Shortcuts() {
    }

    /**
     * The current locale's GUI message for the key, with {0}, {1}... filled from the arguments
     * when there are any.
     */
    public static String $S(String key, Object... args) {
        String text = AppLocale.getCurrent().getMainRes().getString(key);
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
