package com.jalvelio.util;

/**
 * Shows how far a piece of work has got, as a value out of a maximum.
 */
public interface ProgressIndicatorI {
    void setMaximum(long maximum);

    void setValue(long value);
}
