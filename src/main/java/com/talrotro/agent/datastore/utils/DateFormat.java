package com.talrotro.agent.datastore.utils;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public final class DateFormat {
    /**
     * Fixed-width UTC time, so the scan folder names sort as text in time order.
     */
    private static final DateTimeFormatter COMPACT = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS")
                                                                      .withZone(ZoneOffset.UTC);

    private DateFormat() {
    }

    public static String compactString(Instant instant) {
        return COMPACT.format(instant);
    }
}
