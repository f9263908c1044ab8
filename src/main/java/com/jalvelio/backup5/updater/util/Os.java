package com.jalvelio.backup5.updater.util;

import java.util.Locale;

/**
 * The operating system the updater runs on.
 */
public enum Os
{
    WINDOWS,
    MAC,
    LINUX,
    /** Any system the updater has no steps for, such as AIX. */
    OTHER;

    /**
     * Reads the {@code os.name} system property.
     */
    public static Os detect()
    {
        final String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.startsWith("windows"))
        {
            return WINDOWS;
        }
        if (name.startsWith("mac") || name.startsWith("darwin"))
        {
            return MAC;
        }
        if (name.startsWith("linux"))
        {
            return LINUX;
        }
        return OTHER;
    }
}
