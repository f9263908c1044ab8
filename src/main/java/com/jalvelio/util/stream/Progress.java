package com.jalvelio.util.stream;

/**
 * Progress of a task: a position out of a total, and a message that is either set directly or
 * built on demand by a message source.
 */
public interface Progress extends ProgressSource {
    /** The message source's message when one is set, else the last message set. */
    String getMessage();

    /** Sets a fixed message, dropping any message source. */
    void setMessage(String message);

    void setMessageSource(ProgressMessageSource messageSource);

    /** Starts again at position 0 with the given total. */
    void reset(long total);

    /** Position and total back to 0, with no message. */
    void clear();

    /** Sets the position, the amount done so far out of the total. */
    void update(long position);
}
