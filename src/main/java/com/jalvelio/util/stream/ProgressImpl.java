/*
 * Holds a task's position, total and message, and guards each read and write with this object's
 * monitor so that one thread can update while another reads. A message source, once set, takes the
 * place of the stored message until setMessage or clear drops it.
 */
package com.jalvelio.util.stream;

/**
 * Thread-safe {@link Progress}: workers update it while status requests read it.
 */
public class ProgressImpl implements Progress {
    private long position;
    private long total;
    /**
     * Starts as "" and setMessage turns a null argument into "", so getMessage never returns null
     * from this field.
     */
    private String message = "";
    private ProgressMessageSource messageSource;

    @Override
    public synchronized long getPosition() {
        return position;
    }

    @Override
    public synchronized long getTotal() {
        return total;
    }

    @Override
    public String getMessage() {
        ProgressMessageSource source;
        synchronized (this) {
            // The source is copied under the lock, so a concurrent setMessage cannot change which
            // source is called below.
            source = messageSource;
            if (source == null) {
                return message;
            }
        }
        // Built outside the lock: the source reads this progress back.
        return source.getMessage();
    }

    @Override
    public synchronized void setMessage(String message) {
        this.message = message != null ? message : "";
        this.messageSource = null;
    }

    @Override
    public synchronized void setMessageSource(ProgressMessageSource messageSource) {
        this.messageSource = messageSource;
    }

    @Override
    public synchronized void reset(long total) {
        // The message and any message source are kept here; only clear removes them.
        this.total = total;
        this.position = 0;
    }

    @Override
    public synchronized void clear() {
        position = 0;
        total = 0;
        message = "";
        messageSource = null;
    }

    @Override
    public synchronized void update(long position) {
        this.position = position;
    }
}
