package com.jalvelio.selection;

/**
 * A test on an entry name.
 */
public interface Pattern {
    boolean isMatch(String name);

    void accept(PatternConverter converter);
}
