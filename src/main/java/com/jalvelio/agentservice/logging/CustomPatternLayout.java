/*
 * Extends the log4j 1.x pattern layout with a conversion character T that prints the numeric id of
 * a thread. The layout swaps in its own parser. That parser intercepts T when it finalizes a
 * converter and passes every other character to the stock parser, so all standard conversions keep
 * working.
 */
package com.jalvelio.agentservice.logging;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.helpers.PatternParser;
import org.apache.log4j.spi.LoggingEvent;

public class CustomPatternLayout extends PatternLayout {

    @Override
    protected PatternParser createPatternParser(String pattern) {
        return new CustomPatternParser(pattern);
    }

    private static class CustomPatternParser extends PatternParser {

        private static final char THREAD_ID_CHAR = 'T';

        CustomPatternParser(final String pattern) {
            super(pattern);
        }

        @Override
        protected void finalizeConverter(final char c) {
            switch (c) {
                case THREAD_ID_CHAR:
                    currentLiteral.setLength(0);
                    addConverter(new ThreadIdPatternConverter());
                    break;
                default:
                    super.finalizeConverter(c);
            }
        }

    }

    private static class ThreadIdPatternConverter extends PatternConverter {

        @Override
        public String convert(final LoggingEvent event) {
            // Reads the id from the thread calling the converter rather than from the logging
            // event.
            return Long.toString(Thread.currentThread().getId());
        }

    }

}
