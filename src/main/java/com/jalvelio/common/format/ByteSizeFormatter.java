package com.jalvelio.common.format;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats a byte count in the largest binary unit that keeps it at or above one, e.g. "1.5 MB".
 */
public class ByteSizeFormatter {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};

    private final boolean localized;
    private final int fractionDigits;

    /**
     * @param localized true to format numbers for the default locale, false for a fixed format
     *                  (as in log files)
     * @param fractionDigits the most digits after the decimal point
     */
    public ByteSizeFormatter(boolean localized, int fractionDigits) {
        this.localized = localized;
        this.fractionDigits = fractionDigits;
    }

    public String format(long bytes) {
        int unit = 0;
        double value = bytes;
        while (Math.abs(value) >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        NumberFormat numberFormat = NumberFormat.getNumberInstance(localized ? Locale.getDefault() : Locale.ROOT);
        numberFormat.setGroupingUsed(localized);
        numberFormat.setMaximumFractionDigits(unit == 0 ? 0 : fractionDigits);
        return numberFormat.format(value) + " " + UNITS[unit];
    }
}
