/*
 * Turns a stored yyyy-MM-dd string into an ItemTimeFilter holding that day's start in the default
 * time zone as epoch milliseconds; empty or unparsable input yields an empty Optional.
 */
package com.jalvelio.agentservice.filtermodel;

import com.jalvelio.selection.ItemTimeFilter;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterUtils {
    private static final Logger log = LoggerFactory.getLogger(FilterUtils.class);

    /**
     * SimpleDateFormat is not thread-safe, so every use of this shared instance is synchronized.
     */
    private static final DateFormat StoreDateFormat =
            new SimpleDateFormat("yyyy-MM-dd");

    public static Optional<ItemTimeFilter> convertDateStringToItemTimeFilter(final String date) {
        if (date.isEmpty()) {
            return Optional.empty();
        }

        try {
            long dateTime;
            synchronized (StoreDateFormat) {
                // Parsing is lenient and stops after a matching prefix, so trailing text is
                // ignored.
                dateTime = StoreDateFormat.parse(date)
                        .getTime();
            }

            return Optional.of(new ItemTimeFilter(dateTime));
        }
        catch (ParseException e) {
            log.error("Error parsing date for date exclusion: " + date, e);
        }

        return Optional.empty();
    }
}
