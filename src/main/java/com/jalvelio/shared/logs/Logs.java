/*
 * Converts between instants and 14-digit, year-to-second log-name timestamps. Both directions use
 * the system default time zone, so a formatted value parses back to the same second.
 */
package com.jalvelio.shared.logs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public class Logs {
  private static final DateTimeFormatter LOG_NAME_FORMAT = DateTimeFormatter
      .ofPattern( "yyyyMMddHHmmss", Locale.ENGLISH ).withLocale( Locale.ENGLISH )
      .withZone( ZoneId.systemDefault() );

  public static Instant parseLogDate( String text ) throws ParseException {
    // A fresh SimpleDateFormat per call keeps concurrent callers from sharing its mutable state.
    SimpleDateFormat dateFormatter = new SimpleDateFormat( "yyyyMMddHHmmss" );
    return dateFormatter.parse( text ).toInstant();
  }

  public static String getLogDate( Instant instant ) {
    return LOG_NAME_FORMAT.format( instant );
  }
}
