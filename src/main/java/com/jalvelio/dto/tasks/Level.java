package com.jalvelio.dto.tasks;

import java.util.Locale;

public enum Level {
    WARNING, ERROR, FATAL;

    /** The level as the UI shows it, e.g. "warning". */
    public String value() {
        return name().toLowerCase(Locale.ROOT);
    }
}
