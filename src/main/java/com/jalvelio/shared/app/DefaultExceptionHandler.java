/*
 * Reports each uncaught exception twice: first as a stack trace on standard error, prefixed with
 * the thread name, then as an error entry through SLF4J.
 */
package com.jalvelio.shared.app;

import com.google.common.base.Strings;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
  private static final Logger LOGGER = LoggerFactory.getLogger( DefaultExceptionHandler.class );

  @Override
  public void uncaughtException( Thread thread, Throwable e ) {
    printUncaughtException( thread, e );
    LOGGER.error( "Uncaught exception", e );
  }

  private void printUncaughtException( Thread thread, Throwable e ) {
    String threadName = thread.getName();
    StringWriter writer = new StringWriter();
    writer.append( "Uncaught exception: " );
    // A thread with a null or empty name gets no bracketed prefix, so the trace follows "Uncaught
    // exception: " directly.
    if ( !Strings.isNullOrEmpty( threadName ) ) {
      writer.append( '[' ).append( threadName ).append( "] " );
    }
    e.printStackTrace( new PrintWriter( writer ) );
    System.err.println( writer.toString() );
  }
}
